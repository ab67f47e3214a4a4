/*
 * Request body for the get endpoint; with @Valid on the handler, a body whose did is missing or
 * null gets rejected before the method runs.
 */
package uml.tech.webservicezhongchuang.pojo.param;

import javax.validation.constraints.NotNull;

public class DidParam {

    @NotNull
    private String did;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
