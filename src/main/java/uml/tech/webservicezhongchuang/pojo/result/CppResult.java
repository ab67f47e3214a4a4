/*
 * Holds an answer of the registration-code service as four Strings, each null until set. The
 * tests' /cpp server answers with only sn, echoed from the request, and errmsg, and never a
 * regcode, so regcode and date stay null for those answers.
 */
package uml.tech.webservicezhongchuang.pojo.result;

public class CppResult {

    private String sn;
    private String date;
    private String regcode;
    private String errmsg;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRegcode() {
        return regcode;
    }

    public void setRegcode(String regcode) {
        this.regcode = regcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
