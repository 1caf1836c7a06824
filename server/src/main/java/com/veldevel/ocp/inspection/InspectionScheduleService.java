package com.veldevel.ocp.inspection;

import com.veldevel.ocp.inspection.enums.InspectionObjectType;

/**
 * Runs inspections of objects against the items of an inspection tag.
 */
public interface InspectionScheduleService {

    /**
     * Inspects the object with every item of the tag and stores the report. The inspection is finished when
     * this returns: the report is in a final state (SUCCESSFUL, or FAILED when the object's facts could not be
     * read).
     *
     * @return id of the report
     */
    Long systematicInspect(InspectionObjectType objectType, Long objectId, Long tagId);
}
