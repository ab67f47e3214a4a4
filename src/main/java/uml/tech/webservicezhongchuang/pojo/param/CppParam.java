/*
 * Carries mode, date, sn and passwd, the same four keys the test's /cpp server receives as JSON.
 */
package uml.tech.webservicezhongchuang.pojo.param;

public class CppParam {

    /**
     * mode is a plain int, so an unset mode reads as 0, not null.
     */
    private int mode;
    private String date;
    private String sn;
    private String passwd;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }
}
