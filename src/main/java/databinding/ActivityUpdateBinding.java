/*
 * Inflates the update layout without a parent and looks up its progress bar and percent text once,
 * so callers reach them as fields. getRoot returns the inflated view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ltmc.bingo.R;

/**
 * The view binding of layout activity_update: the root and the views that the screen updates.
 */
public final class ActivityUpdateBinding {

    private final View rootView;

    public final ProgressBar progressBar;

    public final TextView percentText;

    private ActivityUpdateBinding(View rootView) {
        this.rootView = rootView;
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.percentText = rootView.findViewById(R.id.percentText);
    }

    public static ActivityUpdateBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout's own root unattached, and the
        // root's XML layout params are not applied.
        return new ActivityUpdateBinding(inflater.inflate(R.layout.activity_update, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
