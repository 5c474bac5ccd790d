/*
 * Shows an error screen whose buttons depend on an integer code stored by newArgs. onViewCreated
 * finds the three text views, reads the code (0 when there are no arguments) and then calls
 * setupButtons, which needs those views to be set. Code 1 sets the message and label and points
 * the primary button at the system WebView package's app-details screen; any other code makes it
 * restart the app. The secondary button always finishes the activity and ends the process.
 */
package app.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.AppInfo;
import mark.vib.R;

public class ErrorFragment extends BaseFragment {

    public TextView messageView;
    public TextView primaryButton;
    public TextView secondaryButton;

    private void openWebViewSettings(View view) {
        AppInfo.openAppDetails(requireActivity(), "com.google.android.webview");
    }

    private void onRestartClick(View view) {
        AppInfo.restart(getActivity());
    }

    private void onExitClick(View view) {
        finishAndExit();
    }


    /**
     * Stores the code under the "code" key, the same key onViewCreated reads back.
     */
    public static Bundle newArgs(int code) {
        Bundle args = new Bundle();
        args.putInt("code", code);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout000f, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = view.findViewById(R.id.id00d4);
        primaryButton = view.findViewById(R.id.id00c4);
        secondaryButton = view.findViewById(R.id.id00c2);
        int code = getArguments() == null ? 0 : getArguments().getInt("code");

        setupButtons(code);
    }

    public final void finishAndExit() {
        requireActivity().finish();
        // System.exit ends the whole process right after finish, so nothing else of the app keeps
        // running.
        System.exit(0);
    }

    public final void setupButtons(int code) {
        TextView button;
        View.OnClickListener clickListener;
        if (code == 1) {
            messageView.setText(R.string.str0205);
            primaryButton.setText(R.string.str01b7);
            button = primaryButton;
            clickListener = this::openWebViewSettings;
        } else {
            button = primaryButton;
            clickListener = this::onRestartClick;
        }

        button.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(this::onExitClick);
    }
}
