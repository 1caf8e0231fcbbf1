package evbenor.com.mkslaser.Models;

/**
 * A sample material of the material screen: its image resource and its name.
 */
public class meterailInfo {
    /**
     * imageId is a drawable resource id, which the material adapter also passes on as the item's
     * data.
     */
    private int imageId;
    private String name;

    public meterailInfo(int imageId, String name) {
        this.imageId = imageId;
        this.name = name;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }
}
