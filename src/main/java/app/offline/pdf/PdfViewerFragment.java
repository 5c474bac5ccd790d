/*
 * Opens the document once in onViewCreated and keeps its descriptor and renderer open while the
 * view lives. Each page is drawn into a new bitmap on demand as the list binds it, and
 * onDestroyView closes both. Paths starting with "/" are opened as files, anything else through
 * the content resolver. If opening fails, the list gets no adapter and the empty text shows.
 */
package app.offline.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import app.browser.common.base.BaseFragment;
import common.log.Logger;

/**
 * Shows a PDF, its pages one below the other, drawn by the system's PdfRenderer. Arguments:
 * "pdfPath", a file path or a document uri, and "pdfName", the title (else the file name). A
 * document that can't be read shows the empty text.
 */
public class PdfViewerFragment extends BaseFragment {

    /**
     * Owned by this fragment; null before the view is created and after it is destroyed.
     */
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String path = requireArguments().getString("pdfPath", "");
        String name = requireArguments().getString("pdfName");
        // Without a name, the last path segment titles the page: for "/a/b.pdf" that is "b.pdf".
        toolbar.setTitle(name != null ? name : Uri.parse(path).getLastPathSegment());
        try {
            descriptor = path.startsWith("/")
                ? ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY)
                : requireContext().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException | LinkageError e) {
            Logger.warn(e);
            setEmpty(true);
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView page = new ImageView(parent.getContext());
                page.setAdjustViewBounds(true);
                page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(page) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ImageView) holder.itemView).setImageBitmap(render(position));
            }

            @Override
            public int getItemCount() {
                return renderer.getPageCount();
            }
        });
    }

    /** The page drawn as wide as the list, on white. */
    private Bitmap render(int index) {
        // Before the list is laid out its width is 0, so the screen width is used instead.
        int width = recyclerView.getWidth() > 0 ? recyclerView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        // The renderer allows only one open page at a time; try-with-resources closes it before
        // the next bind opens another.
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            // The height keeps the page's aspect ratio: a 612×792 page at width 1080 gives
            // 1080*792/612 = 1397 after integer division. Both Math.max calls guard against a zero
            // size.
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
            // Filling with white first keeps transparent page areas from showing whatever is
            // behind the bitmap.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    @Override
    public void onDestroyView() {
        // The renderer is closed before the descriptor it reads from.
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
        }
        // Nulled so that a recreated view opens the document again and a later onDestroyView
        // closes nothing twice.
        renderer = null;
        descriptor = null;
        super.onDestroyView();
    }
}
