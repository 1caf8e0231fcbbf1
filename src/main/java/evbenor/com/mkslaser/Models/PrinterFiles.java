package evbenor.com.mkslaser.Models;

/**
 * One file of the machine's SD card listing ([ESP210]), name without the leading "/".
 */
public class PrinterFiles {
    private String fileName;

    /**
     * The name is kept as given; GcodeHelper has already dropped the leading "/".
     */
    public PrinterFiles(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
