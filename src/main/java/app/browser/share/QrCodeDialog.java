/*
 * Shows a dialog with a QR code for the "url" argument and a button that saves the code as a PNG
 * in the public downloads folder. newInstance puts the URL into the arguments, and onViewCreated
 * encodes it on an io thread and passes the bitmap to showQrBitmap, which keeps it in qrBitmap.
 * The button, and the permission callback set up in the constructor, both call startSaveQr, which
 * writes the file on an io thread through saveQrImage and reports the outcome in onSaveResult on
 * the main thread. Both background jobs are bound to the view lifecycle.
 */
package app.browser.share;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.main.common.util.DocumentFiles;
import app.browser.core.util.PermissionRequests;
import app.browser.files.SavedFiles;

import common.log.Logger;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mark.vib.R;

import toolkit.android.qr.QrEncoder;
import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import base.ui.kit.util.IoUtils;

public class QrCodeDialog extends BaseFragment {
    /**
     * Stays null until encoding finishes, and startSaveQr does nothing while it is null.
     */
    public Bitmap qrBitmap;
    public ImageView qrImageView;
    /**
     * Created in the constructor with startSaveQr as its callback, so the save is tried again from
     * there after a permission request.
     */
    public final ActivityResultLauncher<String> permissionRequester;

    public QrCodeDialog() {
        permissionRequester = PermissionRequests.register(this, this::startSaveQr);
    }

    /**
     * Runs on an io thread. The file name follows the pattern qrcode-yyyyMMdd-HHmmss.png in local
     * time. It returns false when the file or its stream cannot be created or compress fails, and
     * an exception thrown while compressing is logged and also gives false. Once the stream is
     * open, it is closed in every case.
     */
    private Boolean saveQrImage() {
        String fileName = "qrcode-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".png";
        Uri contentUri = DocumentFiles.createPublicFile(getContext(), Environment.DIRECTORY_DOWNLOADS, fileName, "image/png");
        if (contentUri == null) {
            return false;
        }
        OutputStream outputStream = DocumentFiles.openOutputStream(getContext(), contentUri);
        if (outputStream == null) {
            return false;
        }
        boolean success = false;
        try {
            // PNG is lossless, so compress ignores the quality value of 100.
            if (qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                // Only a file that was fully written is reported to SavedFiles.
                SavedFiles.notifySaved(getContext(), contentUri);
                success = true;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
        return success;
    }
    /**
     * Runs on the main thread with the result of saveQrImage. Success shows a toast and closes the
     * dialog, and failure shows a different toast and leaves it open.
     */
    private void onSaveResult(Boolean saved) {
        if (saved) {
            Toasts.toast(getContext(), R.string.str02a9);
            dismiss();
        } else {
            Toasts.toast(getContext(), R.string.str03a8);
        }
    }
    /**
     * The URL is stored in the arguments under "url", the key that onViewCreated reads, so it is
     * kept when the fragment is recreated.
     */
    public static QrCodeDialog newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        QrCodeDialog qrCodeDialog = new QrCodeDialog();
        qrCodeDialog.setArguments(bundle);
        return qrCodeDialog;
    }
    private void onSaveClick(View view) {
        startSaveQr();
    }
    /**
     * Fills in the text, colour, centred bold style, pixel text size and click handler of the save
     * button.
     */
    private void setupSaveButton(TextView view) {

        view.setText(R.string.str002f);
        view.setTextColor(AnimUtils.getTextColor(getContext()));
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(getContext()));
        view.setOnClickListener(this::onSaveClick);
        EditTextStyler.applyStyle(view);
    }
    /**
     * The result is 72% of the screen width, capped at the value DimensionUtil.dp gives for 420.
     * For a 1000 px screen where that cap is 1260, this is min(720, 1260) = 720 px. The same
     * number sets both the window width and the image height.
     */
    public final int dialogWidth() {
        return (int) Math.min(DimensionUtil.getScreenWidth(getContext()) * 0.72f, DimensionUtil.dp(getContext(), 420.0f));
    }
    /**
     * Runs on the main thread after encoding succeeds, and saving works only from this point on.
     */
    private void showQrBitmap(Bitmap bitmap) {
        qrBitmap = bitmap;
        qrImageView.setImageBitmap(bitmap);
    }

    /**
     * The permission check happens before any background work starts. When the permission request
     * is launched, this call stops there, and any error from launch is logged.
     */
    public final void startSaveQr() {
        if (qrBitmap == null) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Writing to shared storage needs the runtime permission only on Android 6 to 9
        if (sdkInt < Build.VERSION_CODES.Q && sdkInt >= Build.VERSION_CODES.M && !DimenUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                permissionRequester.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception e) {
                Logger.error(e);
            }
            return;
        }
        // The result of saveQrImage arrives on the main thread, while errors are only logged at
        // debug level.
        Single.fromCallable(this::saveQrImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::onSaveResult, Logger::debug);
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The image is as tall as the dialog is wide, with 6 dp horizontal margins and 6 dp
        // padding.
        qrImageView = new ViewBuilder<>(new ImageView(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogWidth()))
                .marginHorizontal(DimensionUtil.dp(getContext(), 6.0f))
                .padding(DimensionUtil.dp(getContext(), 6.0f))
                        .build();

        // The save button spans the full width, has 14 dp vertical padding and sits below the
        // image.
        TextView view = new ViewBuilder<>(new TextView(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        .paddingVertical(DimensionUtil.dp(getContext(), 14.0f))
        .background(DimenUtils.getDrawable(getContext(), R.drawable.draw000f))
        .apply(this::setupSaveButton)
                .build();

        // A vertical column with the image on top and the button below it.
        LinearLayout linearLayout = new ViewBuilder<>(new LinearLayout(getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(s -> s.setOrientation(LinearLayout.VERTICAL))
                .build();

        linearLayout.addView(qrImageView);
        linearLayout.addView(view);
        return linearLayout;
    }



    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A missing arguments bundle, or a null or empty URL, closes the dialog at once because
        // there is nothing to encode.
        String url = this.getArguments() == null ? null : this.getArguments().getString("url");
        if (url == null || url.isEmpty()) {
            dismiss();
            return;
        }
            // Maybe.fromCallable completes with no value when the callable returns null, so a null
            // from the encoder never reaches showQrBitmap.
            Maybe.fromCallable(() -> {
                int length = url.length();
                // Smallest size of 512 times a power of two that is not below the text length
                int size = 512;
                // For a 1500-character URL the size goes from 512 to 1024 to 2048 and stops at
                // 2048, while a 300-character URL keeps 512.
                while (size < length) {
                    size *= 2;
                }
                return QrEncoder.encode(url, size);

                        })
                                .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                            .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                        .subscribe(this::showQrBitmap, Logger::error);
            }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only after the dialog is created.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sets the window to the same width as the image height chosen in onCreateView.
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
