/*
 * Plain holder with getters and setters and no checks. Every field starts null and stays null
 * until set, so engraveUtils.string2Command gets null for any value the caller leaves out.
 * LaserFileActivity sets only the option and printFileName.
 */
package evbenor.com.mkslaser.Models;

/**
 * One control command before it is turned into text by engraveUtils.string2Command: the option
 * names the command, the other fields are its values as strings.
 */
public class CommandSetInfo {
    private String option;
    private String speed;
    private String distance;
    private String power;
    private String currentPower;
    /**
     * The file name as the SD-card listing shows it, for example "a.nc"; it is used with the
     * "checkAndEngraving" option.
     */
    private String printFileName;

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getCurrentPower() {
        return currentPower;
    }

    public void setCurrentPower(String currentPower) {
        this.currentPower = currentPower;
    }

    public String getPrintFileName() {
        return printFileName;
    }

    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }
}
