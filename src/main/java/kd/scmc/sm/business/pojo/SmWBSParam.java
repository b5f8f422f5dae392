/*
 * Carries the result of a WBS lookup for one project: its id, number and name, the WBS entries
 * under it, or an error message when the lookup failed. The nested ImWBS holds the id, number and
 * name of one entry.
 */
package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * WBS查询结果：工程项目及其WBS列表
 */
public class SmWBSParam {

    private Long projectId;
    private String projectNumber;
    private String projectName;
    private String errorMsg;
    /**
     * Starts as an empty list, so getImWBSList returns a list even if no setter ran; setImWBSList
     * replaces it, with null included.
     */
    private List<ImWBS> imWBSList = new ArrayList<>();

    public SmWBSParam() {
    }

    /**
     * Builds an error result that holds only the project number and the message; the id and name
     * stay null.
     */
    public SmWBSParam(String projectNumber, String errorMsg) {
        this.projectNumber = projectNumber;
        this.errorMsg = errorMsg;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public List<ImWBS> getImWBSList() {
        return imWBSList;
    }

    public void setImWBSList(List<ImWBS> imWBSList) {
        this.imWBSList = imWBSList;
    }

    /**
     * WBS
     */
    public static class ImWBS {

        private Long wbsId;
        private String wbsNumber;
        private String wbsName;

        public Long getWbsId() {
            return wbsId;
        }

        public void setWbsId(Long wbsId) {
            this.wbsId = wbsId;
        }

        public void setWbsNumber(String wbsNumber) {
            this.wbsNumber = wbsNumber;
        }

        public void setWbsName(String wbsName) {
            this.wbsName = wbsName;
        }
    }
}
