package app.main.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

/** The storage volumes files can go to: the device's own, and cards that are in. */
public final class StorageOptions {

    private static final StorageOptions INSTANCE = new StorageOptions();

    private StorageOptions() {
    }

    public static StorageOptions getInstance() {
        return INSTANCE;
    }

    /**
     * Row 0 holds the values to store ("" for the device's own storage, else the volume's id),
     * row 1 their labels, in the same order.
     */
    public String[][] getEntries(Context context) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The device's own storage always comes first with the value "". getDirectory treats an
        // empty value as that storage, so this entry needs no UUID.
        values.add("");
        labels.add(context.getString(R.string.str0012));
        // getStorageVolumes needs API 24, so older devices list only the device's own storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                // Volumes without a UUID are skipped because the stored value names a volume only
                // by its UUID. The primary volume is skipped because the "" entry already covers
                // it.
                if (!volume.isPrimary() && volume.getUuid() != null) {
                    values.add(volume.getUuid());
                    labels.add(volume.getDescription(context));
                }
            }
        }
        return new String[][]{values.toArray(new String[0]), labels.toArray(new String[0])};
    }

    /**
     * The root folder of the volume that a stored value names (where downloads go); the device's
     * own storage for "" or a volume that is not in.
     */
    public File getDirectory(Context context, String value) {
        // StorageVolume.getDirectory needs API 30. On API 24 to 29 a card can be listed by
        // getEntries but still resolves to the device's own storage here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !value.isEmpty()) {
            for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                // A volume that is listed but not mounted has a null directory, so the loop goes
                // on and may fall back to the device's own storage.
                if (value.equals(volume.getUuid()) && volume.getDirectory() != null) {
                    return volume.getDirectory();
                }
            }
        }
        return Environment.getExternalStorageDirectory();
    }
}
