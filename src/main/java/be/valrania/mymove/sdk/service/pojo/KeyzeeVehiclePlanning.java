/*
 * Carries one vehicle's planning: the vehicle, the begin and end of the queried window, and the
 * scheduled events found in that window. The constructor fixes the references, but the list itself
 * stays mutable, so anyone holding the planning sees events added to it or reordered in it.
 */
package be.valrania.mymove.sdk.service.pojo;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The booked periods of a vehicle between the two query dates. The event list is the one given,
 * not a copy; the planning screen adds events to it and sorts it.
 */
public final class KeyzeeVehiclePlanning {

    private KeyzeeVehicle vehicle;
    private DateTime beginQueryDate;
    private DateTime endQueryDate;
    private List<ScheduledEvent> scheduledEvents;

    public KeyzeeVehiclePlanning(KeyzeeVehicle vehicle, DateTime beginQueryDate, DateTime endQueryDate,
            List<ScheduledEvent> scheduledEvents) {
        this.vehicle = vehicle;
        this.beginQueryDate = beginQueryDate;
        this.endQueryDate = endQueryDate;
        this.scheduledEvents = scheduledEvents;
    }

    public KeyzeeVehicle getVehicle() {
        return vehicle;
    }

    public DateTime getBeginQueryDate() {
        return beginQueryDate;
    }

    public DateTime getEndQueryDate() {
        return endQueryDate;
    }

    public List<ScheduledEvent> getScheduledEvents() {
        return scheduledEvents;
    }
}
