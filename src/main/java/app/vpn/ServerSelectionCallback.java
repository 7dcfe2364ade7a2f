/*
 * Handles item clicks in the server and tweak choice dialogs, chosen by kind: kind 0 handles
 * servers and any other kind handles tweaks. A real choice selects the item by its position,
 * refreshes the selection display and dismisses the dialog held in dialogHolder. It then calls
 * connect again if a tunnel is already up, so the new choice takes effect. An expandable tweak
 * entry only toggles its note and refilters the list.
 */
package app.vpn;

import androidx.appcompat.app.AlertDialog;

import com.pelrovik.vpn.MainActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ServerSelectionCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    /**
     * Its element is read at click time, and a null element just skips the dismiss.
     */
    public final Ref.ObjectRef dialogHolder;

    @Override
    public final Object invoke(Object obj) {
        Ref.ObjectRef dialogHolder = this.dialogHolder;
        MainActivity activity = this.activity;
        // Both kinds expect a ProfileItem, and the cast runs before the null check below.
        ProfileItem item = (ProfileItem) obj;
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(item, "item");
                // A tap on an expandable or locked server is ignored, and the dialog stays open.
                if (!item.expandable && !item.locked) {
                    // An item not found in servers gives index -1 and is not selected, but the
                    // selection refresh and the dismiss still happen.
                    int index = activity.servers.indexOf(item);
                    if (index >= 0) {
                        activity.selectServer(index, true);
                    }
                    activity.refreshSelection();
                    AlertDialog dialog = (AlertDialog) dialogHolder.element;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    VpnController helper = activity.vpnHelper;
                    if (helper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                        throw null;
                    }
                    // connect runs only while a tunnel is active, so a choice made while
                    // disconnected waits for the next connect.
                    if (helper.isActive()) {
                        activity.connect();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                Intrinsics.checkNotNullParameter(item, "item");
                // An expandable tweak entry toggles its note in unlockedTags and leaves the
                // dialog open.
                if (item.expandable) {
                    Set section = activity.unlockedTags;
                    if (section.contains(item.note)) {
                        section.remove(item.note);
                    } else {
                        section.add(item.note);
                    }
                    // Refilters after the toggle so the tweak list reflects the changed
                    // unlockedTags.
                    activity.filterTweaks();
                    app.list.RecyclerAdapter adapter = activity.tweakAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Unlike servers, tweaks are not checked for locked here.
                    int index = activity.tweaks.indexOf(item);
                    if (index >= 0) {
                        activity.selectTweak(index, true);
                    }
                    activity.refreshSelection();
                    AlertDialog dialog = (AlertDialog) dialogHolder.element;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    VpnController helper = activity.vpnHelper;
                    if (helper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                        throw null;
                    }
                    if (helper.isActive()) {
                        activity.connect();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    public ServerSelectionCallback(MainActivity mainActivity, Ref.ObjectRef dialogHolderVal, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.dialogHolder = dialogHolderVal;
    }
}
