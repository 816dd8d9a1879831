/*
 * Shows a reservation inside one list or card view. The constructor finds the two date labels and
 * wraps the same root view in an ElementVehicle. setData then writes the prefixed start and end
 * dates and passes the vehicle on to that helper.
 */
package be.valrania.mymove.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservationData;
import be.valrania.mymove.utils.AndroidDateUtils;

public class ElementReservation {

    private TextView txtDateFrom;
    private TextView txtDateTo;

    /**
     * Built on the same root view as the date labels, so the inflated layout must hold both the
     * date labels and the vehicle widgets.
     */
    private ElementVehicle elementVehicle;

    public ElementReservation(final View element) {
        this.txtDateFrom = (TextView) element.findViewById(R.id.element_reservation_txt_date_from);
        this.txtDateTo = (TextView) element.findViewById(R.id.element_reservation_txt_date_to);

        this.elementVehicle = new ElementVehicle(element);
    }

    public void setData(final Context context, final KeyzeeReservation reservation) {
        KeyzeeReservationData reservationData = reservation.getRequestData();
        // Each label is the localized prefix, one space, then the medium date: with prefix "From"
        // the result is "From " followed by the formatted start date.
        String from = new StringBuilder(context.getString(R.string.bookingcar_preview_from)).append(" ")
                .append(AndroidDateUtils.formatKeyMediumDate(reservationData.getStartDate()))
                .toString();
        String to = new StringBuilder(context.getString(R.string.bookingcar_preview_to)).append(" ")
                .append(AndroidDateUtils.formatKeyMediumDate(reservationData.getEndDate()))
                .toString();
        this.txtDateFrom.setText(from);
        this.txtDateTo.setText(to);
        // A null rent flag leaves both calendar buttons' visibility as the layout set it, so a
        // reservation row shows no button from this call.
        this.elementVehicle.setData(context, reservation.getVehicle(), null);
    }

    public TextView getTxtDateFrom() {
        return txtDateFrom;
    }

    public TextView getTxtDateTo() {
        return txtDateTo;
    }

    public ElementVehicle getElementVehicle() {
        return elementVehicle;
    }

}
