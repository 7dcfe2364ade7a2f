package model;

import java.util.Objects;

public final class Marker {
    public final String value;

    public Marker(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Marker && Objects.equals(value, ((Marker) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
