// Stand-in for the host platform's org tree query: the org view (view type code) and the root org.
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;
    private Long id;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
