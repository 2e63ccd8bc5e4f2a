package com.weltaro.ott.data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * define the data of a channel consists of schedule and highlight videos
 *
 */
public class CChannelContent {

	private List<CSchedule> schedule;
	private List<CProgram> programs;
    /**
     * map of CSchedule by program id
     */
	private HashMap<String, CSchedule> videoScheduleMap;
	
	/**
	 * The lists are kept by reference, not copied, so later changes by the caller show through
	 * here.
	 */
	public CChannelContent(
			List<CSchedule> schedule, List<CProgram> programs){
		this.schedule = schedule;
		this.programs = programs;
		this.videoScheduleMap = new HashMap<String, CSchedule>();
		// When two schedules share a program id, the later one in the list wins in the map.
		for (CSchedule s : schedule){
			this.videoScheduleMap.put(s.getProgramId(), s);
		}
	}
	
	public List<CSchedule> getSchedule() {
		return schedule;
	}
	public List<CProgram> getPrograms() {
		return programs;
	}
	
	/**
	 * get channel schedule by the program id
	 * @param programId
	 * @return
	 */
	public CSchedule getScheduleByProgramId(String programId) {
		return this.videoScheduleMap.get(programId);
	}
	
	/**
	 * refer to the channel schedule and return the
	 * program by the current channel time,
	 * or the first program if none is scheduled now
	 * 
	 * @return null if there are no programs
	 */
	public CProgram getCurrentProgram(){
        CProgram ret;
        // Falls back to the first highlight so a non-empty channel always has something to play.
        if (programs.size()==0){
            ret = null;
        }
        else{
            ret = getCurrentProgramOrNull();
            if (ret==null){
                ret = programs.get(0);
            }
        }
        return ret;
	}

    /**
     * get current program by schedule, or null if no current schedule found
     * @return can be null
     */
    public CProgram getCurrentProgramOrNull(){
        // Schedules are scanned in list order, so with overlapping slots the first match wins.
        Calendar now = Calendar.getInstance();
        CProgram p;
        for (CSchedule sch : schedule){
            // A slot counts as current when start is at or before now and its end is strictly
            // after now.
            if (sch.getStartDate().compareTo(now)>0)
                continue;
            if (sch.getEndDate().after(now)){
                // find program
                String id = sch.getProgramId();
                Iterator<CProgram> iterator = programs.iterator();
                while (iterator.hasNext()){
                    p = iterator.next();
                    // A scheduled id with no matching highlight is skipped, and the scan moves on
                    // to later slots.
                    if (p.getId().equals(id)){
                        return p;
                    }
                }
            }
        }
        return null;
    }
}
