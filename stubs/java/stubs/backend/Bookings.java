/*
 * STAND-IN, not the real thing: the reservation side of the replacement back end (see Backend).
 * Reservations, the virtual keys built from them, the module transactions pushed by the phones
 * and each vehicle's last position and damages live in memory here; the catalogue comes from
 * backend-data.json.
 */
package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Bookings {

	/** Returned by call for an endpoint this class doesn't know. */
	static final JSONObject UNKNOWN = new JSONObject();

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	/** Key validity as the client reads it (Utils.convertToDate), in the device's zone. */
	private static final DateTimeFormatter SECURITIES = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	/** Module date of a transaction line, UTC (DataWriter.dateForModuleFormat). */
	private static final DateTimeFormatter MODULE = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss");
	private static final String[] STATION = { "id", "name", "address", "callCenterNumber", "longitude", "latitude", "radius",
			"timeZone", "utcLabel", "bufferBetweenReservation" };
	private static final String[] VEHICLE = { "id", "licensePlate", "licenseCountry", "model", "manufacturer", "category", "energy",
			"tankCapacity", "range", "emissions", "registrationYear", "tankCardPin", "tankCardNumber" };
	private static final String[] SETTINGS = { "requestMileage", "requestFuelLevel", "activateLocationFunctionality",
			"fuelLevelDisplayType", "gracePeriodDuration", "bufferLocationFunctionality" };

	private static final class Reservation {
		final long id;
		final JSONObject user;
		final String nonce = UUID.randomUUID().toString().substring(0, 8);
		/** Fuel and km of the info lines, by transaction id. */
		final TreeMap<Long, double[]> readings = new TreeMap<>();
		JSONObject assignation;
		int version = 1;
		Instant begin, end, realStart, realEnd;
		String extReference;
		boolean cancelled;

		Reservation(long id, JSONObject user) {
			this.id = id;
			this.user = user;
		}
	}

	private static final class Vehicle {
		final Map<String, JSONObject> damages = new LinkedHashMap<>();
		long lastTransaction;
		Double longitude, latitude;
		Instant positionDate;
	}

	private final JSONObject data;
	private final Map<Long, Reservation> reservations = new LinkedHashMap<>();
	private final Map<Long, Vehicle> vehicles = new HashMap<>();
	/** Transaction and info lines already applied. */
	private final Set<String> applied = new HashSet<>();
	private long nextId = 1001;

	Bookings(JSONObject data) {
		this.data = data;
	}

	JSONObject call(String name, JSONObject user, Map<String, String> p, String base) throws Backend.Refused, JSONException {
		Reservation r;
		switch (name) {
			case "userVehicles":
				List<Object[]> slots = new ArrayList<>();
				for (JSONObject a : assignations(user))
					slots.add(new Object[] { a, date(a.getString("beginDate")), a.has("endDate") ? date(a.getString("endDate")) : null });
				return catalogue(slots, base);
			case "userStations":
				JSONArray stations = new JSONArray();
				for (int i = 0; i < data.getJSONArray("stations").length(); i++) {
					JSONObject s = data.getJSONArray("stations").getJSONObject(i);
					if (s.getLong("accountId") == user.getLong("accountId")) stations.put(new JSONObject(s, STATION));
				}
				return new JSONObject().put("stations", new JSONObject().put("station", stations));
			case "createReservation":
				return book(user, null, p, base);
			case "updateReservation":
				return book(user, own(user, p), p, base);
			case "updatedKeys":
				JSONArray keys = new JSONArray();
				for (Reservation k : reservations.values())
					if (k.user == user && !k.cancelled && to(k).plus(grace(k)).plus(1, ChronoUnit.DAYS).isAfter(Instant.now()))
						keys.put(key(k, base));
				return new JSONObject().put("keys", new JSONObject().put("key", keys));
			case "updatedKey":
				r = own(user, p);
				return r.cancelled ? new JSONObject() : new JSONObject().put("key", key(r, base));
			case "cancelReservation":
				r = own(user, p);
				if (r.cancelled || r.realStart != null || !r.end.isAfter(Instant.now()))
					throw new Backend.Refused(16, "This booking can no longer be cancelled.");
				r.cancelled = true;
				r.version++;
				return null;
			case "keyRemoteRestitution":
				r = inProgress(own(user, p), 8, "Only a booking in progress can be returned.");
				r.realEnd = Instant.now().truncatedTo(ChronoUnit.SECONDS);
				r.version++;
				position(vehicle(r), p.get("longitude") + "-" + p.get("latitude"), r.realEnd);
				return null;
			case "reservationMaxExtendDate":
				r = inProgress(own(user, p), 17, "Only a booking in progress can be extended.");
				Instant max = maxExtendDate(r);
				if (!max.isAfter(r.end)) throw new Backend.Refused(1700, "This booking can't be extended.");
				return new JSONObject().put("maxExtendDate", format(max, station(r.assignation)));
			case "updateEndDate":
				r = inProgress(own(user, p), 18, "Only a booking in progress can be extended.");
				Instant newEnd = offsetDate(p.get("newEndDate")).toInstant();
				if (!newEnd.isAfter(r.end)) throw new Backend.Refused(18, "The new end must be after the current end.");
				if (newEnd.isAfter(maxExtendDate(r))) throw new Backend.Refused(1700, "This booking can't be extended that far.");
				r.end = newEnd;
				r.version++;
				return new JSONObject().put("key", key(r, base));
			case "vehiclePlanning":
				return planning(user, p, base);
			case "vehicleLocation":
				r = own(user, p);
				JSONObject settings = settings(user);
				if (r.cancelled || r.realEnd != null || !settings.getBoolean("activateLocationFunctionality")
						|| Instant.now().isBefore(r.begin.minus(settings.getInt("bufferLocationFunctionality"), ChronoUnit.MINUTES)))
					throw new Backend.Refused(403, "The car can't be located for this booking now.");
				Vehicle v = vehicles.get(vehicle(r));
				JSONObject station = station(r.assignation);
				boolean known = v != null && v.positionDate != null;
				return new JSONObject()
						.put("informationDate", format(known ? v.positionDate : Instant.now(), station))
						.put("longitude", known ? v.longitude : station.getDouble("longitude"))
						.put("latitude", known ? v.latitude : station.getDouble("latitude"));
			case "transaction":
				push(own(user, p), p);
				return null;
			default:
				return UNKNOWN;
		}
	}

	/**
	 * Creation (existing null) or update. Refused with 2 and the user's own overlapping booking,
	 * or with 3 and alternatives when the car is taken (buffers included) or outside its window.
	 */
	private JSONObject book(JSONObject user, Reservation existing, Map<String, String> p, String base)
			throws Backend.Refused, JSONException {
		int error = existing == null ? 14 : 15;
		Instant now = Instant.now();
		if (existing != null && (existing.cancelled || existing.realStart != null || !existing.begin.isAfter(now)))
			throw new Backend.Refused(15, "Only a booking that has not started can be changed.");
		Instant begin = offsetDate(p.get("beginDate")).toInstant();
		Instant end = offsetDate(p.get("endDate")).toInstant();
		if (!begin.isBefore(end)) throw new Backend.Refused(4, "The start must be before the end.");
		if (begin.isBefore(now.minus(1, ChronoUnit.MINUTES))) throw new Backend.Refused(5, "The start can't be in the past.");
		JSONObject assignation = null;
		for (JSONObject a : assignations(user))
			if (String.valueOf(a.getLong("id")).equals(p.get("assignationId"))) assignation = a;
		if (assignation == null) throw new Backend.Refused(error, "Unknown car or station.");
		String extReference = p.get("extReference");
		if (assignation.optBoolean("requestExtReference") && (extReference == null || extReference.trim().isEmpty()))
			throw new Backend.Refused(error, "This car needs an external reference.");
		long exclude = existing == null ? -1 : existing.id;
		for (Reservation r : reservations.values())
			if (r.user == user && !r.cancelled && r.id != exclude && r.realEnd == null && overlaps(begin, end, from(r), to(r)))
				throw new Backend.Refused(2, "You already have a booking at that time.", new JSONObject().put("key", key(r, base)));
		if (!fits(assignation, begin, end) || !free(assignation, begin, end, exclude))
			throw new Backend.Refused(3, "This car is not available at that time.", Boolean.parseBoolean(p.get("findAlternative"))
					? alternatives(user, assignation, begin, end, exclude, base) : new JSONObject());
		Reservation r = existing != null ? existing : new Reservation(nextId++, user);
		if (existing != null) r.version++;
		r.assignation = assignation;
		r.begin = begin;
		r.end = end;
		r.extReference = extReference == null ? "" : extReference;
		reservations.put(r.id, r);
		return new JSONObject().put("key", key(r, base));
	}

	/**
	 * The same car at the nearest free slots of the same length before and after the asked one,
	 * and the station's other cars free at the asked time.
	 */
	private JSONObject alternatives(JSONObject user, JSONObject assignation, Instant begin, Instant end, long exclude, String base)
			throws JSONException {
		Duration length = Duration.between(begin, end);
		int buffer = station(assignation).optInt("bufferBetweenReservation");
		List<Instant> starts = new ArrayList<>();
		starts.add(date(assignation.getString("beginDate")));
		if (assignation.has("endDate")) starts.add(date(assignation.getString("endDate")).minus(length));
		for (Reservation r : reservations.values())
			if (!r.cancelled && r.id != exclude && vehicle(r) == assignation.getLong("vehicleId")) {
				starts.add(ceil(to(r).plus(buffer, ChronoUnit.MINUTES)));
				starts.add(from(r).minus(buffer, ChronoUnit.MINUTES).minus(length).truncatedTo(ChronoUnit.MINUTES));
			}
		Instant now = ceil(Instant.now()), before = null, after = null;
		for (Instant s : starts)
			if (!s.isBefore(now) && fits(assignation, s, s.plus(length)) && free(assignation, s, s.plus(length), exclude)) {
				if (s.isBefore(begin) && (before == null || s.isAfter(before))) before = s;
				if (s.isAfter(begin) && (after == null || s.isBefore(after))) after = s;
			}
		List<Object[]> slots = new ArrayList<>();
		if (before != null) slots.add(new Object[] { assignation, before, before.plus(length) });
		if (after != null) slots.add(new Object[] { assignation, after, after.plus(length) });
		for (JSONObject a : assignations(user))
			if (a.getLong("vehicleId") != assignation.getLong("vehicleId") && a.getLong("stationId") == assignation.getLong("stationId")
					&& fits(a, begin, end) && free(a, begin, end, exclude))
				slots.add(new Object[] { a, begin, end });
		return catalogue(slots, base);
	}

	/** Latest end: the next booking of the car less the buffer, the assignation's end, and the account's cap. */
	private Instant maxExtendDate(Reservation r) throws JSONException {
		Instant max = r.end.plus(settings(r.user).getInt("maxExtendMinutes"), ChronoUnit.MINUTES);
		if (r.assignation.has("endDate") && date(r.assignation.getString("endDate")).isBefore(max))
			max = date(r.assignation.getString("endDate"));
		int buffer = station(r.assignation).optInt("bufferBetweenReservation");
		for (Reservation next : reservations.values())
			if (next != r && !next.cancelled && vehicle(next) == vehicle(r) && !from(next).isBefore(r.end)
					&& from(next).minus(buffer, ChronoUnit.MINUTES).isBefore(max))
				max = from(next).minus(buffer, ChronoUnit.MINUTES);
		return max;
	}

	private JSONObject planning(JSONObject user, Map<String, String> p, String base) throws Backend.Refused, JSONException {
		JSONObject assignation = null;
		for (JSONObject a : assignations(user))
			if (String.valueOf(a.getLong("vehicleId")).equals(p.get("vehicleId"))) assignation = a;
		if (assignation == null) throw new Backend.Refused(404, "Unknown car.");
		OffsetDateTime begin = offsetDate(p.get("beginDate"));
		OffsetDateTime end = offsetDate(p.get("endDate"));
		JSONArray events = new JSONArray();
		for (Reservation r : reservations.values())
			if (!r.cancelled && vehicle(r) == assignation.getLong("vehicleId") && overlaps(begin.toInstant(), end.toInstant(), from(r), to(r)))
				events.put(new JSONObject()
						.put("beginDate", format(from(r), station(r.assignation)))
						.put("endDate", format(to(r), station(r.assignation)))
						.put("reservationId", r.id)
						.put("userId", r.user.getLong("id"))
						.put("userLogin", r.user.getString("login"))
						.put("userSalutation", r.user.getString("salutation"))
						.put("userFirstName", r.user.getString("firstName"))
						.put("userLastName", r.user.getString("lastName"))
						.put("userPhone", r.user.getString("phone"))
						.put("userMobile", r.user.getString("mobile"))
						.put("userEmail", r.user.getString("email")));
		return new JSONObject()
				.put("beginQueryDate", ISO.format(begin))
				.put("endQueryDate", ISO.format(end))
				.put("vehicle", vehicleJson(vehicleData(assignation.getLong("vehicleId")), base))
				.put("planning", new JSONObject().put("scheduledEvent", events));
	}

	/** The virtual key of a reservation: its booking, the box's securities, damages, last transaction and commands by stage. */
	private JSONObject key(Reservation r, String base) throws JSONException {
		JSONObject settings = settings(r.user);
		JSONObject station = station(r.assignation);
		JSONObject vehicle = vehicleData(vehicle(r));
		JSONObject real = new JSONObject();
		if (r.realStart != null) real.put("startDate", format(r.realStart, station));
		if (r.realEnd != null) real.put("endDate", format(r.realEnd, station));
		if (r.readings.size() > 1) {
			double[] first = r.readings.firstEntry().getValue(), last = r.readings.lastEntry().getValue();
			real.put("distance", last[1] - first[1]).put("fuelConsumption", first[0] - last[0]);
		}
		JSONObject reservation = new JSONObject(settings, SETTINGS)
				.put("id", r.id)
				.put("version", r.version)
				.put("requestData", new JSONObject().put("startDate", format(r.begin, station)).put("endDate", format(r.end, station)))
				.put("realData", real)
				.put("stationFrom", new JSONObject(station, STATION))
				.put("stationTo", new JSONObject(station, STATION))
				.put("vehicle", vehicleJson(vehicle, base))
				.put("extReference", r.extReference);

		JSONObject box = vehicle.getJSONObject("box");
		ZoneId device = ZoneId.systemDefault();
		Instant keyEnd = r.realEnd != null ? r.realEnd.plus(grace(r))
				: r.end.plus(grace(r)).plus(settings.getInt("keyMarginMinutes"), ChronoUnit.MINUTES);
		String start = SECURITIES.format(r.begin.atZone(device));
		String end = SECURITIES.format(ceil(keyEnd).atZone(device));
		Vehicle v = vehicles.computeIfAbsent(vehicle(r), id -> new Vehicle());
		JSONObject virtualKey = new JSONObject()
				.put("securities", new JSONObject()
						.put("broadcastId", box.getString("broadcastId"))
						.put("macAdress", box.getString("macAdress"))
						.put("pairingCode", box.getString("pairingCode"))
						.put("nonce", r.nonce)
						.put("digest", digest(box.getString("secret") + ":" + start + end + r.nonce))
						.put("start", start)
						.put("end", end))
				.put("updates", new JSONObject()
						.put("damages", new JSONObject().put("damages", new JSONObject().put("damage", new JSONArray(v.damages.values()))))
						.put("transactions", new JSONObject().put("lastUploadedTransaction", String.valueOf(v.lastTransaction))))
				.put("commands", data.getJSONObject("commandSets").getJSONObject(box.getString("commands")))
				.put("bluetoothParameter", new JSONObject());
		return new JSONObject().put("reservation", reservation).put("virtualKey", virtualKey);
	}

	/**
	 * Applies the module files a phone pushes ("&x&" for line ends, "&#&" between transactions and
	 * damages, "|&|" at the end). Every line is applied once, whichever reservation it belongs to.
	 */
	private void push(Reservation caller, Map<String, String> p) {
		for (String name : new String[] { "stateFileRead", "stateFileWrite", "infoFileRead", "infoFileWrite" }) {
			String file = p.get(name);
			if (file == null) continue;
			String[] parts = file.replace("&x&", "\r\n").replace("|&|", "").split("&#&", -1);
			for (int part = 0; part < parts.length && part < 2; part++)
				for (String line : parts[part].split("\r\n"))
					if (!line.trim().isEmpty()) {
						try {
							if (name.startsWith("info")) info(line.trim().split(";"));
							else if (part == 0) transaction(line.trim().split(";"));
							else damage(caller, line.trim().split(";"));
						} catch (RuntimeException | JSONException e) {
							System.err.println("Back end stand-in: skipped module line " + line);
						}
					}
		}
	}

	/** vehicleId-transactionId; reservation; user; user; tc; vehicle; app; MB; CB; OS; date (UTC); km; 0.0; check-in?; lon-lat; */
	private void transaction(String[] f) {
		if (f.length < 15 || !applied.add("T" + f[0])) return;
		int dash = f[0].indexOf('-');
		Vehicle v = vehicles.computeIfAbsent(Long.parseLong(f[0].substring(0, dash)), id -> new Vehicle());
		v.lastTransaction = Math.max(v.lastTransaction, Long.parseLong(f[0].substring(dash + 1)));
		Instant date = LocalDateTime.parse(f[10], MODULE).toInstant(ZoneOffset.UTC);
		position(Long.parseLong(f[0].substring(0, dash)), f[14], date);
		Reservation r = reservations.get(Long.parseLong(f[1]));
		if (r == null) return;
		if (Boolean.parseBoolean(f[13]) && r.realStart == null) {
			r.realStart = date;
			r.version++;
		} else if (!Boolean.parseBoolean(f[13]) && r.realEnd == null) {
			r.realEnd = date;
			r.version++;
		}
	}

	/** uuid; transactionId; area; zone; part; severity; version; on the pushing reservation's car. */
	private void damage(Reservation caller, String[] f) throws JSONException {
		Vehicle v = vehicles.computeIfAbsent(vehicle(caller), id -> new Vehicle());
		if (f.length < 6 || v.damages.containsKey(f[0])) return;
		v.damages.put(f[0], new JSONObject()
				.put("version", f.length > 6 && f[6].matches("\\d+") ? Integer.parseInt(f[6]) : 1)
				.put("uuid", f[0])
				.put("transactionUuid", f[1])
				.put("operation", "CREATED")
				.put("areaId", Long.parseLong(f[2]))
				.put("zoneId", Long.parseLong(f[3]))
				.put("partId", Long.parseLong(f[4]))
				.put("severityId", Long.parseLong(f[5])));
	}

	/** reservationId; true; transactionId; energy level; kilometers; */
	private void info(String[] f) {
		if (f.length < 5 || !applied.add("I" + f[0] + "-" + f[2])) return;
		Reservation r = reservations.get(Long.parseLong(f[0]));
		if (r == null) return;
		r.readings.put(Long.parseLong(f[2]), new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[4]) });
		r.version++;
	}

	/** "longitude-latitude", where either may itself be negative or in exponent form. */
	private void position(long vehicleId, String text, Instant date) {
		for (int i = 1; i < text.length(); i++)
			if (text.charAt(i) == '-' && Character.toUpperCase(text.charAt(i - 1)) != 'E') {
				try {
					double longitude = Double.parseDouble(text.substring(0, i)), latitude = Double.parseDouble(text.substring(i + 1));
					Vehicle v = vehicles.computeIfAbsent(vehicleId, id -> new Vehicle());
					v.longitude = longitude;
					v.latitude = latitude;
					v.positionDate = date;
					return;
				} catch (NumberFormatException e) {
					// try the next '-'
				}
			}
	}

	private Reservation own(JSONObject user, Map<String, String> p) throws Backend.Refused {
		Reservation r = null;
		try {
			r = reservations.get(Long.parseLong(p.get("reservationId")));
		} catch (NumberFormatException e) {
			// unknown below
		}
		if (r == null || r.user != user) throw new Backend.Refused(404, "Unknown booking.");
		return r;
	}

	private static Reservation inProgress(Reservation r, int error, String message) throws Backend.Refused {
		if (r.cancelled || r.realEnd != null || r.begin.isAfter(Instant.now())) throw new Backend.Refused(error, message);
		return r;
	}

	/** When the car is held: from the (early) check-in or the start, to the return, or now for a late car. */
	private static Instant from(Reservation r) {
		return r.realStart != null && r.realStart.isBefore(r.begin) ? r.realStart : r.begin;
	}

	private static Instant to(Reservation r) {
		if (r.realEnd != null) return r.realEnd;
		Instant now = Instant.now();
		return r.realStart != null && r.end.isBefore(now) ? now : r.end;
	}

	private static boolean overlaps(Instant begin, Instant end, Instant otherBegin, Instant otherEnd) {
		return begin.isBefore(otherEnd) && otherBegin.isBefore(end);
	}

	private static boolean fits(JSONObject assignation, Instant begin, Instant end) throws JSONException {
		return !begin.isBefore(date(assignation.getString("beginDate")))
				&& (!assignation.has("endDate") || !end.isAfter(date(assignation.getString("endDate"))));
	}

	/** No other booking of the car within the station's buffer of the slot. */
	private boolean free(JSONObject assignation, Instant begin, Instant end, long exclude) throws JSONException {
		long buffer = station(assignation).optInt("bufferBetweenReservation");
		for (Reservation r : reservations.values())
			if (!r.cancelled && r.id != exclude && vehicle(r) == assignation.getLong("vehicleId")
					&& overlaps(begin.minus(buffer, ChronoUnit.MINUTES), end.plus(buffer, ChronoUnit.MINUTES), from(r), to(r)))
				return false;
		return true;
	}

	/** Stations, vehicles and assignations (each slot: assignation, begin, end or null) as userVehicles shows them. */
	private JSONObject catalogue(List<Object[]> slots, String base) throws JSONException {
		Map<Long, JSONObject> stations = new LinkedHashMap<>(), vehicles = new LinkedHashMap<>();
		JSONArray assignations = new JSONArray();
		Instant now = Instant.now();
		for (Object[] slot : slots) {
			JSONObject a = (JSONObject) slot[0];
			JSONObject station = station(a);
			stations.put(station.getLong("id"), new JSONObject(station, STATION));
			vehicles.put(a.getLong("vehicleId"), vehicleJson(vehicleData(a.getLong("vehicleId")), base));
			JSONObject json = new JSONObject()
					.put("id", a.getLong("id"))
					.put("stationId", a.getLong("stationId"))
					.put("vehicleId", a.getLong("vehicleId"))
					.put("beginDate", format((Instant) slot[1], station))
					.put("requestExtReference", a.optBoolean("requestExtReference"))
					.put("availableNow", fits(a, now, now) && free(a, now, now.plus(1, ChronoUnit.MINUTES), -1));
			if (slot[2] != null) json.put("endDate", format((Instant) slot[2], station));
			assignations.put(json);
		}
		return new JSONObject()
				.put("stations", new JSONObject().put("station", new JSONArray(stations.values())))
				.put("vehicles", new JSONObject().put("vehicle", new JSONArray(vehicles.values())))
				.put("assignations", new JSONObject().put("assignation", assignations));
	}

	private List<JSONObject> assignations(JSONObject user) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = data.getJSONArray("assignations");
		for (int i = 0; i < all.length(); i++)
			if (station(all.getJSONObject(i)).getLong("accountId") == user.getLong("accountId")) list.add(all.getJSONObject(i));
		return list;
	}

	private JSONObject vehicleJson(JSONObject vehicle, String base) throws JSONException {
		String id = String.valueOf(vehicle.getLong("id"));
		return new JSONObject(vehicle, VEHICLE)
				.put("picture", base + "pictures/vehicle-" + id + ".png")
				.put("picture_t", base + "pictures/vehicle-" + id + "-t.png")
				.put("keyLogo", base + "pictures/logo-" + id + ".png");
	}

	private JSONObject settings(JSONObject user) throws JSONException {
		return byId(data.getJSONArray("accounts"), user.getLong("accountId")).getJSONObject("reservationSettings");
	}

	private Duration grace(Reservation r) throws JSONException {
		return Duration.ofMinutes(settings(r.user).getInt("gracePeriodDuration"));
	}

	private JSONObject station(JSONObject assignation) throws JSONException {
		return byId(data.getJSONArray("stations"), assignation.getLong("stationId"));
	}

	private JSONObject vehicleData(long id) throws JSONException {
		return byId(data.getJSONArray("vehicles"), id);
	}

	private static long vehicle(Reservation r) {
		return r.assignation.optLong("vehicleId");
	}

	static JSONObject byId(JSONArray array, long id) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).getLong("id") == id) return array.getJSONObject(i);
		return null;
	}

	private static OffsetDateTime offsetDate(String text) throws Backend.Refused {
		try {
			return OffsetDateTime.parse(text);
		} catch (DateTimeParseException | NullPointerException e) {
			throw new Backend.Refused(400, "Invalid date: " + text);
		}
	}

	/** Dates of the client and of the data file: ISO-8601 with an offset. */
	private static Instant date(String text) {
		return OffsetDateTime.parse(text).toInstant();
	}

	/** A date as the client shows it, in the station's own zone. */
	private static String format(Instant instant, JSONObject station) throws JSONException {
		return ISO.format(instant.atZone(ZoneId.of(station.getString("timeZone"))));
	}

	private static Instant ceil(Instant instant) {
		Instant minute = instant.truncatedTo(ChronoUnit.MINUTES);
		return minute.equals(instant) ? minute : minute.plus(1, ChronoUnit.MINUTES);
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
