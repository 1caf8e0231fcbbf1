package evbenor.com.mkslaser.Models;

/**
 * A local file entry; the code only passes it through OnRecyclerViewOnClickListener.onItemClick.
 */
public class FileInfo {
}
