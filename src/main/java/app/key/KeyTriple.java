/*
 * Holds two endpoints and a marker as a value key, equal only when all three fields are equal
 * position by position. Any field may be null, and null matches only null.
 */
package app.key;

import java.util.Objects;

public final class KeyTriple {

    public final model.Endpoint first;
    public final model.Endpoint second;
    public final model.Marker third;

    public KeyTriple(model.Endpoint first, model.Endpoint second, model.Marker third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyTriple)) {
            return false;
        }
        KeyTriple other = (KeyTriple) obj;
        return Objects.equals(first, other.first) &&
                Objects.equals(second, other.second) &&
                Objects.equals(third, other.third);
    }

    /**
     * Because the hash is an XOR of the three field hashes, swapping first and second gives the
     * same hash. The pair still differs under equals, so such keys land in one bucket but stay
     * distinct.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(first) ^
                Objects.hashCode(second) ^
                Objects.hashCode(third);
    }

    @Override
    public String toString() {
        // A null first or second prints as "null" through string concatenation. A null third is
        // checked explicitly because its value field is read.
        return "[ " + first + " , " + second + " : " + (third == null ? "null" : third.value) + " ]";
    }
}
