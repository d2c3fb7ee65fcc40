/*
 * Stand-in for androidx.viewbinding.ViewBinding (the androidx.databinding:viewbinding AAR), which
 * the registries here do not serve: the one interface that the binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
    /** The root view of the inflated or bound layout. */
    @NonNull
    View getRoot();
}
