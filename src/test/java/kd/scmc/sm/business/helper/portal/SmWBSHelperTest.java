/*
 * Tests SmWBSHelper, which limits a row's WBS F7 to the row's project and keeps project and WBS in
 * step. The static block saves project 63001 with two WBS. JUnit builds a new instance per test,
 * so each test gets a fresh order whose first row carries that project and WBS 63011.
 */
package kd.scmc.sm.business.helper.portal;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static kd.scmc.sm.business.helper.portal.SmWBSHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.list.ListShowParameter;
import kd.scmc.sm.business.pojo.SmWBSParam;

class SmWBSHelperTest {
    static {
        save("bd_project", "id", 63001L, "number", "WBS-P1");
        save("bd_wbs", "id", 63011L, "number", "WBS-W1", "project", 63001L);
        save("bd_wbs", "id", 63012L, "number", "WBS-W2", "project", 63001L);
    }

    /**
     * The row's project is an object carrying id and number; the WBS carries only its id.
     */
    private final DynamicObject row = obj("billentry", "project", obj("bd_project", "id", 63001L, "number", "WBS-P1"),
            "wbs", obj("bd_wbs", "id", 63011L));
    private final FormView view = new FormView(new DataModel(obj("sm_salorder")), new PageCache());

    SmWBSHelperTest() {
        // Appends the row to the order, making it row 0 for every call below.
        view.getModel().getDataEntity().getDynamicObjectCollection("billentry").add(row);
    }

    @Test
    void wbsF7IsLimitedToTheRowsProjectAndUnknownProjectsGiveAnError() {
        ListShowParameter param = new ListShowParameter();
        // The filter value is the ids of all WBS of the row's project: 63011 and 63012.
        beforeF7WBS(param, 0, view.getModel(), "project");
        assertEquals(List.of(63011L, 63012L), param.getListFilterParameter().getFilter().getValue());
        // Once the row has no project, no filter is set.
        row.set("project", null);
        beforeF7WBS(param, 0, view.getModel(), "project");
        assertNull(param.getListFilterParameter().getFilter());
        // An unknown project number comes back with its number kept, no id and an empty WBS list.
        SmWBSParam unknown = queryBdWbs("WBS-NONE", null, Boolean.TRUE);
        assertEquals("WBS-NONE", unknown.getProjectNumber());
        assertNull(unknown.getProjectId());
        assertTrue(unknown.getImWBSList().isEmpty());
    }

    @Test
    void changingTheWbsOfARowSetsItsProjectObjectAndClearing() {
        // a new order: no row holds a project object yet
        row.set("project", null);
        view.getModel().getDataEntity().getDynamicObjectCollection("billentry").addNew();
        // Choosing WBS-W2 by number alone fills row 0's project with the stored WBS-P1.
        changeWBSWithProject(obj("bd_wbs", "number", "WBS-W2"), 0, view, "project");
        assertEquals("WBS-P1", ((DynamicObject) row.get("project")).getString("number"));
        ListShowParameter param = new ListShowParameter();
        // With the project filled in, the F7 is again limited to that project's WBS.
        beforeF7WBS(param, 0, view.getModel(), "project");
        assertEquals(List.of(63011L, 63012L), param.getListFilterParameter().getFilter().getValue());
        // Clearing empties the WBS field and leaves the stopChange cache entry as "false".
        clearWBS(0, view, "wbs");
        assertNull(row.get("wbs"));
        assertEquals("false", view.getPageCache().get("stopChange"));
        // The wbs field on row 0 gets disabled. For the key b6nowbs no enable state is set, so it
        // reads null.
        setWBSEnableIfExist(view.getModel(), view, "wbs", 0);
        setWBSEnableIfExist(view.getModel(), view, "b6nowbs", 0);
        assertEquals(Boolean.FALSE, view.getEnable("wbs", 0));
        assertNull(view.getEnable("b6nowbs", 0));
    }
}
