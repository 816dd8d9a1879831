/*
 * Carries the query window, the vehicle it applies to and the events inside it, all set by the
 * parser. The window dates come back with the result. This lets a caller match a response to the
 * range it asked for and see which span the event list covers.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Result of vehiclePlanning: the events of one vehicle between the two query dates.
 */
public class RsVehiclePlanning {

    private DateTime beginQueryDate;
    private DateTime endQueryDate;
    private KeyzeeVehicle vehicle;
    /**
     * Held by reference and null when never set. An empty list means the window has no events.
     */
    private List<ScheduledEvent> scheduledEvent;

    public DateTime getBeginQueryDate() {
        return beginQueryDate;
    }

    public void setBeginQueryDate(DateTime beginQueryDate) {
        this.beginQueryDate = beginQueryDate;
    }

    public DateTime getEndQueryDate() {
        return endQueryDate;
    }

    public void setEndQueryDate(DateTime endQueryDate) {
        this.endQueryDate = endQueryDate;
    }

    public KeyzeeVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(KeyzeeVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public List<ScheduledEvent> getScheduledEvent() {
        return scheduledEvent;
    }

    public void setScheduledEvent(List<ScheduledEvent> scheduledEvent) {
        this.scheduledEvent = scheduledEvent;
    }
}
