/*
 * Generic answer envelope: an int status and a text message give the outcome, data carries a
 * payload of any type T, and timestamp and end hold two dates. In the tests, refused /send and
 * /get calls answer with status 1 and the /cpp errmsg as message.
 */
package uml.tech.webservicezhongchuang.pojo.result;

import java.util.Date;

public class Result<T> {

    private int status;
    private String message;
    private T data;
    /**
     * The getters return the stored Date object itself, so a caller that changes it also changes
     * this Result.
     */
    private Date timestamp;
    private Date end;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
