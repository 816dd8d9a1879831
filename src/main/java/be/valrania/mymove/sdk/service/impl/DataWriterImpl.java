/*
 * Turns the text answers of the vehicle module into values or a ModuleException carrying a
 * StateModule code and the raw answer. Order answers go through checkOk, which accepts only
 * answers whose lines are all "OK". Question answers are parsed directly. Every failure goes
 * through errorCode, so an "ERR <code>" answer reports the module's own code and any other bad
 * answer reports the step's default. The separators, field counts, divisor and date formats are
 * inherited from DataWriter.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.ex.ModuleException;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

import org.joda.time.DateTime;

/**
 * Reads the module answers. An order (authentication, file write/remove/move, motion calculation,
 * key function) is answered by one "OK" line per comma-separated element, or by "ERR &lt;code&gt;"
 * when the module refuses it. A question is answered by its value: the UTC date "HH:mm:ss
 * dd/MM/yyyy" (one or two spaces), the position as 6 space-separated fields of which the 2nd and
 * 3rd are the latitude and longitude times 100000, the distance as a number, and a file read by
 * its size in bytes, the content following. A missing or unreadable answer gives the code of the
 * step: 51001 for the authentication, 4300 for the files, 1350 otherwise.
 */
public final class DataWriterImpl extends DataWriter {

    private static final String OK = "OK";
    private static final String ERROR = "ERR";
    private static final int NO_RESPONSE = 51001;
    private static final int FILE_ERROR = 4300;
    private static final int COMMAND_ERROR = 1350;
    /**
     * The module has no such file. Removing a file that is not there is not an error.
     */
    private static final int FILE_NOT_FOUND = 4250;

    public DataWriterImpl(SdkKey key, DeviceHandler logger, String mbFirmware, String cbFirmware,
            boolean doOperationFromServer) {
        super(key, logger, mbFirmware, cbFirmware, doOperationFromServer);
    }

    @Override
    public void checkResultXz(String resultXz) throws ModuleException {
        checkOk(resultXz, NO_RESPONSE);
    }

    @Override
    public void checkResultXa(String resultXa) throws ModuleException {
        checkOk(resultXa, NO_RESPONSE);
    }

    @Override
    public KeyzeeGeoPoint checkResultG(String resultG) throws ModuleException {
        // When check(resultG) holds, the answer is given no fields, so the count test fails and
        // the step's code is used.
        String[] fields = check(resultG) ? new String[0] : resultG.trim().split(GEO_SEPARATOR);
        try {
            if (fields.length == GEO_NBR_PARAMETER) {
                // The second and third fields are divided by the inherited divisor. With a divisor
                // of 100000, "5084512" gives 50.84512.
                return new KeyzeeGeoPoint(Double.parseDouble(fields[1]) / DIVIDE_GEO_POINT,
                        Double.parseDouble(fields[2]) / DIVIDE_GEO_POINT);
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        // Reached both on a wrong field count and on an unparsable number. "ERR 1200" reports
        // 1200; any other bad answer reports 1350.
        throw new ModuleException(new StateModule(errorCode(resultG, COMMAND_ERROR), resultG));
    }

    @Override
    public double checkResultGd(String resultGd) throws ModuleException {
        try {
            // Catching every Exception also covers a null answer: trim throws, and errorCode maps
            // null to 1350.
            return Double.parseDouble(resultGd.trim());
        } catch (Exception e) {
            throw new ModuleException(new StateModule(errorCode(resultGd, COMMAND_ERROR), resultGd));
        }
    }

    /**
     * Any failure here becomes 3300 in readTime.
     */
    @Override
    public DateTime checkResultD(String resultD) throws ModuleException {
        String date = resultD.trim();
        try {
            // The first format is tried first. Only its IllegalArgumentException leads to the
            // second format, and a failure there escapes as IllegalArgumentException rather than
            // ModuleException.
            return dateModuleFormat.parseDateTime(date);
        } catch (IllegalArgumentException e) {
            return dateModuleFormatTen.parseDateTime(date);
        }
    }

    @Override
    public void checkResultJS(String resultJS) throws ModuleException {
        checkOk(resultJS, COMMAND_ERROR);
    }

    @Override
    public void checkResultJX(String resultJX) throws ModuleException {
        checkOk(resultJX, COMMAND_ERROR);
    }

    @Override
    public int checkResultOj(String result) throws ModuleException {
        try {
            // The size of a file read. "ERR 4100" reports 4100, and anything else that is not an
            // integer reports 4300.
            return Integer.parseInt(result.trim());
        } catch (Exception e) {
            throw new ModuleException(new StateModule(errorCode(result, FILE_ERROR), result));
        }
    }

    @Override
    public void checkResultOb(String result) throws ModuleException {
        checkOk(result, FILE_ERROR);
    }

    @Override
    public void checkResultOr(String result) throws ModuleException {
        // errorCode with 0 yields 4250 only for an exact "ERR 4250" answer. Only that answer skips
        // the check; any other answer, even a different ERR code, goes through checkOk.
        if (errorCode(result, 0) != FILE_NOT_FOUND) {
            checkOk(result, FILE_ERROR);
        }
    }

    @Override
    public void checkResultOv(String result) throws ModuleException {
        checkOk(result, FILE_ERROR);
    }

    @Override
    public void checkResultCo(String result) throws ModuleException {
        checkOk(result, COMMAND_ERROR);
    }

    @Override
    public void checkResultCommand(String result) throws ModuleException {
        checkOk(result, COMMAND_ERROR);
    }

    /**
     * Every line of the answer must be "OK".
     */
    private void checkOk(String result, int noAnswer) throws ModuleException {
        // When check(result) holds, no line is examined and the step's default code is reported.
        if (check(result)) {
            throw new ModuleException(new StateModule(noAnswer, result));
        }
        // A blank line trims to "" and fails, reporting the default code. The first failing line
        // decides the code: for "OK\nERR 4100\nERR 12" the code is 4100, and the whole answer is
        // kept in the StateModule.
        for (String line : result.split(FILE_SEPARATOR_LINE)) {
            if (!OK.equals(line.trim())) {
                throw new ModuleException(new StateModule(errorCode(line, noAnswer), result));
            }
        }
    }

    /**
     * @return the code of an "ERR &lt;code&gt;" answer, else otherwise
     */
    private int errorCode(String result, int otherwise) {
        // "ERR 4250" gives 4250. "ERR" alone and "ERROR" leave nothing numeric after the prefix,
        // so they give otherwise. A null answer also gives otherwise.
        if (result != null && result.trim().startsWith(ERROR)) {
            try {
                return Integer.parseInt(result.trim().substring(ERROR.length()).trim());
            } catch (NumberFormatException e) {
                // not a code
            }
        }
        return otherwise;
    }
}
