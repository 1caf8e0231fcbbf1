/*
 * Item-tap callback with three overloads; the adapters here call the String one, but implementers
 * must supply all three.
 */
package evbenor.com.mkslaser.Common;

import android.view.View;

import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;

public interface OnRecyclerViewOnClickListener {
    void onItemClick(View v, String data, int position);

    void onItemClick(View v, PrinterFiles data, int position);

    void onItemClick(View v, FileInfo data, int position);
}
