/*
 * Maps SDK vehicle category and energy enums to Android string resource ids, so callers can show
 * localized labels; both methods are stateless static lookups.
 */
package be.valrania.mymove.utils;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeVehicleType;

public class KeyzeeUtils {

	/**
	 * OTHER and any category not listed share the vehicle_type_other string; a null category
	 * throws NullPointerException at the switch.
	 */
	public static int categoryText(KeyzeeVehicleType category)
	{
		int id;
		
		switch (category)
		{
		case TWO_SEATER:
			id = R.string.vehicle_type_2_seater;
			break;
		case FOUR_SEATER:
			id = R.string.vehicle_type_4_seater;
			break;
		case FIVE_SEATER:
			id = R.string.vehicle_type_5_seater;
			break;
		case SEVEN_SEATER:
			id = R.string.vehicle_type_7_seater;
			break;
		case E_BIKE:
			id = R.string.vehicle_type_e_bike;
			break;
		case OTHER:
		default:
			id = R.string.vehicle_type_other;
			break;
		}
			
		
		return id;
	}
	
	public static int energyText(KeyzeeEnergyType energy)
	{
		int id;
		
		switch (energy)
		{
		case DIESEL:
			id = R.string.vehicle_energy_diesel;
			break;
		case ELECTRIC:
			id = R.string.vehicle_energy_electric;
			break;
		case GASOLINE:
			id = R.string.vehicle_energy_gasoline;
			break;
		case HYBRID:
			id = R.string.vehicle_energy_hybrid;
			break;
		case CNG:
			id = R.string.vehicle_energy_cng;
			break;
		// Any energy value without its own case gets the diesel label.
		default:
			id = R.string.vehicle_energy_diesel;
			break;
		}
			
		
		return id;
	}
}
