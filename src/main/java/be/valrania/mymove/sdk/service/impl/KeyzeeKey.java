package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.DisconnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.listener.ReservationMaxExtendDateListener;
import be.valrania.mymove.sdk.service.listener.ReservationRestitutionListener;
import be.valrania.mymove.sdk.service.listener.ReservationUpdateEndDateListener;
import be.valrania.mymove.sdk.service.listener.UpdateReservationListener;
import be.valrania.mymove.sdk.service.listener.VehicleLocationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVirtualKeyCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommandState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * This class represents a key
 * 
 */
public final class KeyzeeKey implements Serializable {
    /**
     * Fields are set only in the constructor and never reassigned here, so getKeyStage keeps
     * reporting the stage this key was created with.
     */
    private static final long serialVersionUID = 264859345332686002L;

    private ServiceKeyzeeImpl service;
    private KeyzeeKeyStage stage;
    private KeyzeeReservation reservation;
    private SdkVirtualKeyCommandState commands;

    /**
     * Instantiates a new keyzee key.
     */
    KeyzeeKey(ServiceKeyzeeImpl service, KeyzeeReservation reservation, KeyzeeKeyStage stage, SdkVirtualKeyCommandState commands) {
        this.service = service;
        this.stage = stage;
        this.reservation = reservation;
        this.commands = commands;
    }

    /**
     * Gets the reservation.
     *
     * @return reservation (KeyzeeReservation)
     */
    public KeyzeeReservation getReservation() {
        return reservation;
    }

    /**
     * Gets the broadcast name.
     *
     * @return broadcast name (String)
     */
    public String getBroadcastName() {
        return service.getBroadcastName(this);
    }

    /**
     * Cancel a reservation.
     * 
     * @param listener
     *            the listener
     */
    public void cancel(CancelReservationListener listener) {
        service.cancelReservation(this, listener);
    }

    /**
     * update the current key reservation.
     * 
     * @param beginDate
     *            the begin date
     * @param endDate
     *            the end date
     * @param assignationId
     *            the assignation id
     * @param alternative
     *            is alternative
     * @param findAlternative
     *            find alternative vehicles
     * @param listener
     *            the listener
     */
    public void update(DateTime beginDate, DateTime endDate, Long assignationId, boolean alternative, boolean findAlternative, UpdateReservationListener listener) {
        // Same as the full update with no external reference (null).
        update(beginDate, endDate, assignationId, alternative, findAlternative, null, listener);
    }

    /**
     * update the current key reservation.
     * 
     * @param beginDate
     *            the begin date
     * @param endDate
     *            the end date
     * @param assignationId
     *            the assignation id
     * @param alternative
     *            is alternative
     * @param findAlternative
     *            find alternative vehicles
     * @param extReference
     *            the external reference
     * @param listener
     *            the listener
     */
    public void update(DateTime beginDate, DateTime endDate, Long assignationId, boolean alternative, boolean findAlternative, String extReference, UpdateReservationListener listener) {
        service.updateReservation(this, beginDate, endDate, assignationId, alternative, findAlternative, extReference, listener);
    }

    /**
     * Gets the vehicle location.
     * 
     * @param listener
     *            the listener
     */
    public void getLocation(VehicleLocationListener listener) {
        service.getVehicleLocation(this, listener);
    }

    /**
     * Connect to the vehicle.
     * 
     * @param listener
     *            the listener
     * @param stayInForeground
     *            Should we stay in foreground ?
     * @param doOperationFromServer
     *            should operations be done from the server ?
     */
    public void connect(ConnectionListener listener, boolean stayInForeground, boolean doOperationFromServer) {
        // Connects without a disconnection or key function listener; both are passed as null.
        service.connection(this, listener, null, null, stayInForeground, doOperationFromServer);
    }

    /**
     * Connect to the vehicule.
     * 
     * @param listener
     *            the connection listener
     * @param disconnectionListener
     *            the disconnection listener
     * @param functionListener
     *            the key function listener
     * @param stayInForeground
     *            Should we stay foreground?
     * @param doOperationFromServer
     *            should operations be done from the server ?
     */
    public void connect(ConnectionListener listener, DisconnectionListener disconnectionListener, KeyFunctionListener functionListener, boolean stayInForeground, boolean doOperationFromServer) {
        // Same service call as the shorter connect, but also hands over the disconnection and key
        // function listeners.
        service.connection(this, listener, disconnectionListener, functionListener, stayInForeground, doOperationFromServer);
    }

    /**
     * Checking in the Key.
     * 
     * @param listener
     *            the listener
     * @param newDamages
     *            the new damages
     * @param allowAutoReconnect
     *            allow automatic reconnection or not
     */
    public void checkingIn(KeyCheckingListener listener, List<KeyzeeDamage> newDamages, boolean allowAutoReconnect) {
        service.checking(this, listener, newDamages, allowAutoReconnect);
    }

    /**
     * Post checking in.
     * 
     * @param listener
     *            the listener
     * @param energyLevel
     *            the level of energy
     * @param odometer
     *            the odometer
     */
    public void postCheckingIn(KeyStageListener listener, int energyLevel, int odometer) {
        service.postChecking(this, listener, energyLevel, odometer);
    }

    /**
     * Check out the key.
     * 
     * @param listener
     *            the listener
     * @param newDamages
     *            the new damages
     */
    public void checkingOut(KeyCheckingListener listener, List<KeyzeeDamage> newDamages) {
        // Check-out goes through the same service call as check-in, with automatic reconnection
        // always disabled.
        service.checking(this, listener, newDamages, false);
    }

    /**
     * Post checking out.
     * 
     * @param listener
     *            the listener
     * @param energyLevel
     *            the level of energy
     * @param odometer
     *            the odometer
     */
    public void postCheckingOut(KeyStageListener listener, int energyLevel, int odometer) {
        // Delegates to exactly the same service call as postCheckingIn.
        service.postChecking(this, listener, energyLevel, odometer);
    }

    /**
     * Disconnect the communication with the vehicle.
     */
    public void disconnect() {
        // Ends the service's module session; no key is passed, so the call is not tied to this
        // key.
        service.endModuleSession();
    }

    /**
     * Sets the disconnection listener.
     * 
     * @param listener
     *            the new disconnection listener
     */
    public void setDisconnectionListener(DisconnectionListener listener) {
        // Stored on the shared service rather than on this key.
        service.setDisconnectionListener(listener);
    }

    /**
     * Gets the key stage.
     * 
     * @return Key Stage
     * @see KeyzeeKeyStage
     */
    public KeyzeeKeyStage getKeyStage() {
        return stage;
    }

    /**
     * Is the key connected to the vehicle.
     * 
     * @return true if is it connected
     */
    public boolean isConnected() {
        return service.isConnected(this);
    }

    /**
     * Gets the damages associated to the key.
     * 
     * @return the damages
     */
    public List<KeyzeeDamage> getDamages() {
        return reservation.getDamages();
    }

    /**
     * Gets the damage definitions associated to the vehicle.
     * 
     * @return the damages definitions
     */
    public KeyzeeDamageDefinitions getDamageDefinitions() {
        return service.getDamageDefinitions();
    }

    /**
     * Gets the location.
     * 
     * @param listener
     *            the listener
     */
    public void getLocation(KeyLocationListener listener) {
        service.getLocation(listener);
    }

    /**
     * set a key function listener.
     * 
     * @param listener
     *            the listener
     */
    public void setFunctionListener(KeyFunctionListener listener) {
        // Stored on the shared service rather than on this key, so every key using that service
        // sees it.
        service.setFunctionListener(listener);
    }

    /**
     * Get the maximum reservation end date.
     * 
     * @param listener
     *            the listener
     */
    public void getMaximumUpdateEndDate(ReservationMaxExtendDateListener listener) {
        service.getReservationMaxExtendDate(this, listener);
    }

    /**
     * Update end date of reservation.
     * 
     * @param newEndDate
     *            the new date (Joda DateTime)
     * @param listener
     *            the listener
     */
    public void updateEndDate(DateTime newEndDate, ReservationUpdateEndDateListener listener) {
        service.updateEndDate(this, newEndDate, listener);
    }

    /**
     * Remote restitution of the reservation.
     * 
     * @param listener
     *            the listener
     */
    public void remoteRestitution(ReservationRestitutionListener listener) {
        service.restitution(this, listener);
    }

    /**
     * Gets a specific virtual key command by position
     * 
     * @see SdkVirtualKeyCommand
     * @param position
     *            command position
     * 
     * @return the command, or null if none has this position
     */
    public KeyzeeVirtualKeyCommand getCommand(int position) {
        // Missing command state or function list means no command, not an error.
        if (commands == null || commands.getKeyFunctions() == null) {
            return null;
        }

        // The first command with a matching position wins, and each call returns a new wrapper.
        for (SdkVirtualKeyCommand cmd : commands.getKeyFunctions()) {
            if (cmd.getPosition() == position) {
                return new KeyzeeVirtualKeyCommand(cmd);
            }
        }
        return null;

    }

    /**
     * Gets the available virtual commands, example: unlock door , lock doors , unlock trunk etc...
     * 
     * @see KeyzeeVirtualKeyCommand
     * 
     * @return List<KeyzeeVirtualKeyCommand> commands
     */
    public List<KeyzeeVirtualKeyCommand> getCommands() {
        // Never returns null; the result is empty when there are no commands and is a fresh list
        // on every call.
        List<KeyzeeVirtualKeyCommand> cmds = new ArrayList<KeyzeeVirtualKeyCommand>();
        if (commands == null || commands.getKeyFunctions() == null) {
            return cmds;
        }

        for (SdkVirtualKeyCommand cmd : commands.getKeyFunctions()) {
            cmds.add(new KeyzeeVirtualKeyCommand(cmd));
        }
        return cmds;
    }

    /**
     * Checks whether a virtual command is available, example: unlock door , lock doors , unlock trunk etc...
     * 
     * @see KeyzeeKeyFunction
     * @param function
     * 
     * @return true if command is available otherwise return false
     */
    public boolean commandExist(KeyzeeKeyFunction function) {
        boolean commandExist = false;
        // A null function, or no commands at all, counts as unavailable.
        if (function == null || commands == null || commands.getKeyFunctions() == null) {
            return commandExist;
        }

        for (SdkVirtualKeyCommand cmd : commands.getKeyFunctions()) {
            if (cmd.getKeyFunction().equals(function)) {
                return true;
            }
        }
        return commandExist;

    }

    /**
     * Send a virtual command example: unlock door , lock doors , unlock trunk etc...
     * 
     * @see KeyzeeKeyFunction
     * @see KeyFunctionListener
     * @param listener
     * @param function
     */
    public void doCommand(KeyFunctionListener listener, KeyzeeKeyFunction function) {
        // The listener is registered before any check, so it stays in place even when nothing is
        // sent.
        this.setFunctionListener(listener);

        // Returns silently, with no listener callback, when the function is null, there are no
        // commands or the key is not connected.
        if (function == null || commands == null || !(service.isConnected(this)) || commands.getKeyFunctions() == null) {
            return;
        }

        for (SdkVirtualKeyCommand cmd : commands.getKeyFunctions()) {
            if (cmd.getKeyFunction().equals(function)) {

                SdkVirtualKeyCommand vKeyCommand = cmd;
                // Outside READY the stored command is sent unchanged. In READY, UNLOCK and LOCK
                // are rewritten and any other function is copied as is.
                if (stage.equals(KeyzeeKeyStage.READY)) {
                    String realCommand = cmd.getCommand();
                    int nbrCommand = cmd.getNbrCommand();
                    if (cmd.getKeyFunction().equals(KeyzeeKeyFunction.UNLOCK)) {
                        // One element is prepended, so the element count rises by one, e.g. 2
                        // becomes 3.
                        realCommand = "K99," + cmd.getCommand();
                        nbrCommand = cmd.getNbrCommand() + 1;

                    } else if (cmd.getKeyFunction().equals(KeyzeeKeyFunction.LOCK)) {
                        // Every CRLF is removed before three elements and a closing CRLF are
                        // appended. For example, "A,B\r\n" with count 2 becomes
                        // "A,B,E400,K00,S00\r\n" with count 5.
                        String tmpCommand = cmd.getCommand().replace("\r\n", "");
                        realCommand = tmpCommand + ",E400,K00,S00\r\n";
                        nbrCommand = cmd.getNbrCommand() + 3;
                    }
                    vKeyCommand = new SdkVirtualKeyCommand(realCommand, nbrCommand, cmd.getWaitForFeedback(), cmd.getKeyFunction(), cmd.getPosition());
                }

                service.doCommand(vKeyCommand);
                // Only the first command matching the function is sent.
                break;
            }
        }

    }

    /**
     * Send a virtual command example: unlock door , lock doors , unlock trunk etc...
     * 
     * @see KeyzeeKeyFunction
     * @param function
     */
    public void doCommand(KeyzeeKeyFunction function) {
        // Same rules as doCommand with a listener, but the function listener already registered is
        // left as it is.
        if (function == null || commands == null || !(service.isConnected(this)) || commands.getKeyFunctions() == null) {
            return;
        }

        for (SdkVirtualKeyCommand cmd : commands.getKeyFunctions()) {

            if (cmd.getKeyFunction().equals(function)) {

                SdkVirtualKeyCommand vKeyCommand = cmd;
                if (stage.equals(KeyzeeKeyStage.READY)) {
                    String realCommand = cmd.getCommand();
                    int nbrCommand = cmd.getNbrCommand();
                    if (cmd.getKeyFunction().equals(KeyzeeKeyFunction.UNLOCK)) {
                        realCommand = "K99," + cmd.getCommand();
                        nbrCommand = cmd.getNbrCommand() + 1;

                    } else if (cmd.getKeyFunction().equals(KeyzeeKeyFunction.LOCK)) {
                        String tmpCommand = cmd.getCommand().replace("\r\n", "");
                        realCommand = tmpCommand + ",E400,K00,S00\r\n";
                        nbrCommand = cmd.getNbrCommand() + 3;
                    }
                    vKeyCommand = new SdkVirtualKeyCommand(realCommand, nbrCommand, cmd.getWaitForFeedback(), cmd.getKeyFunction(), cmd.getPosition());
                }

                service.doCommand(vKeyCommand);
                break;
            }
        }
    }

}
