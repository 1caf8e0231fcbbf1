package evbenor.com.mkslaser.Models;

/**
 * The machine's last status report, as ToolUtil.getLaserInfoFromString reads it.
 * status: "IDLE", "PRINTING", "PAUSE" (or the report's state in capitals for any other state).
 */
public class LaserInfo {
    /**
     * All fields except status stay null until the first report.
     */
    private String xPos;
    private String yPos;
    private String power;
    // Nothing reported yet counts as idle, so the screens that check for "IDLE" work before a link
    private String status = "IDLE";
    private String printingPower;

    public String getxPos() {
        return xPos;
    }

    public void setxPos(String xPos) {
        this.xPos = xPos;
    }

    public String getyPos() {
        return yPos;
    }

    public void setyPos(String yPos) {
        this.yPos = yPos;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stored states are capitals, so compare with upper-case strings such as "PRINTING".
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrintingPower() {
        return printingPower;
    }

    public void setPrintingPower(String printingPower) {
        this.printingPower = printingPower;
    }
}
