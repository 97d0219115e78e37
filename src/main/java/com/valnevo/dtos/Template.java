package com.valnevo.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One day of the user's schedule; times are "h:mm" strings and weekday runs from 0 (Sunday).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Template {
    /**
     * Jackson fills these private fields directly through field visibility ANY, so no setters are
     * needed. templateId and partTime have no getter.
     */
    private int templateId;
    private String weekday;
    private String startWorking;
    private String pauseTime;
    private String workingDayTime;
    private String partTime;

    /**
     * The weekday is a number held as text, for example "1" for Monday; callers parse it.
     */
    public String getWeekday() {
        return weekday;
    }

    public String getStartWorking() {
        return startWorking;
    }

    public String getPauseTime() {
        return pauseTime;
    }

    public String getWorkingDayTime() {
        return workingDayTime;
    }
}
