/*
 * Reconciles a key's locally stored module files with the reservation data held on that key.
 * synchronisation reads the state file first and the info file second, each through readFile,
 * which prefers the temporary copy and falls back to the main one. cleanState and cleanInfo parse
 * the semicolon-separated lines and keep only those newer than the last uploaded transaction or
 * belonging to the current reservation. They replay the current reservation's entries through the
 * DataWriter and rebuild the text. The raw and rebuilt text are then stored on the transaction
 * that matches the key's stage, which may itself be changed along the way.
 */
package be.valrania.mymove.sdk.service.impl;

import android.util.Log;

import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.enums.internal.SdkDamageOperation;
import be.valrania.mymove.sdk.ex.ModuleException;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.pojo.internal.SdkDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationInformation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyUpdates;
import be.valrania.mymove.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

final class SyncDeviceProcess {
    private static final String TAG = "SyncDevice";
    /**
     * Marker that readFile returns when neither copy of a file can be read; callers treat any
     * content containing this text like a missing file.
     */
    private static final String EMPTY = "EMPTY";

    private SdkKey key;
    private DataWriter writter;

    public SyncDeviceProcess(DataWriter writter, SdkKey key){
        this.writter = writter;
        this.key = key;
    }

    /**
     * The order matters: stateProcess can move the stage to NEED_CHECKING_IN, and infoProcess
     * picks its target transaction from that updated stage.
     */
    public void synchronisation() throws ModuleException{
        stateProcess();

        infoProcess();
    }


    private void stateProcess() throws ModuleException{
        Log.d(TAG,"Begin sync state");
        String resultState = readFile(DataWriter.TEMP_STATE_FILE, DataWriter.STATE_FILE);


        SdkReservationInformation information = key.getInformation();

        if ((resultState != null) && !resultState.contains(EMPTY)){
            // cleanState runs before the switch below, so it still sees the original stage (its
            // NONE branch depends on that), and its damage merges and doChecking calls happen even
            // when the stage matches no case.
            String cleanState = cleanState(resultState);

            KeyzeeKeyStage stage = key.getStage();
            switch (stage){
                case READY:
                    information.getCheckingOut().setFileRead(resultState);
                    information.getCheckingOut().setFileClean(cleanState);
                    break;
                case NEED_CHECKING_IN:
                case NONE:
                    // A NONE stage is promoted here, so after this branch the stage is
                    // NEED_CHECKING_IN for both cases.
                    key.setStage(KeyzeeKeyStage.NEED_CHECKING_IN);
                    information.getCheckingIn().setFileRead(resultState);
                    information.getCheckingIn().setFileClean(cleanState);
                    break;
                default:
                    break;
            }



        }    
        else{
            Log.d(TAG,"No file present");
            // A missing or EMPTY state file forces NEED_CHECKING_IN whatever the previous stage
            // was; the info file is still processed afterwards.
            key.setStage(KeyzeeKeyStage.NEED_CHECKING_IN);
        }    
    }

    private void infoProcess() throws ModuleException{

        Log.d(TAG,"Begin info state");
        SdkReservationInformation information = key.getInformation();

        String resultInfo = readFile(DataWriter.TEMP_INFO_FILE,DataWriter.INFO_FILE);

        if ((resultInfo != null) && !resultInfo.contains(EMPTY)){
            String cleanInfo = cleanInfo(resultInfo);

            // The stage is read after cleanInfo, which may already have changed it through
            // doPostChecking.
            KeyzeeKeyStage stage = key.getStage();

            switch (stage){
                case READY:
                case NEED_POST_CHECKING_OUT:
                    information.getInfoOut().setFileRead(resultInfo);
                    information.getInfoOut().setFileClean(cleanInfo);
                    break;
                case NEED_POST_CHECKING_IN:
                case NEED_CHECKING_IN:
                    information.getInfoIn().setFileRead(resultInfo);
                   
                    information.getInfoIn().setFileClean(cleanInfo);
                    break;
                default:
                    break;
            }

        }    
        else{
            Log.d(TAG,"No file present");
            // Without info content only infoIn is reset to a fresh SdkTransaction; infoOut keeps
            // whatever it held.
            information.setInfoIn(new SdkTransaction());
        }    
    }

    
    /**
     * Returns the temp file's content if it can be read, else the right file's content, EMPTY when
     * codes 4250, 4251 or 4300 block both, or null when the temp read fails with 4251; any other
     * code removes a file and rethrows.
     */
    private String readFile(String tempFile, String rightFile) throws ModuleException{
        String result = null;
        try{

            // Pending writer operations must finish first, or the read could see a file still
            // being written.
            writter.waithAllOperationEnding();

            result = writter.readFile(tempFile);
            // After a successful temp read the right file is deleted, so only the temp copy
            // remains.
            writter.removeFile(rightFile);
        }catch(ModuleException e){
            // error codes reported by the module file operations
            switch (e.getState().getCode()) {
                // The temp file is removed and result stays null, which stateProcess and
                // infoProcess treat like a missing file.
                case 4251:
                    writter.removeFile(tempFile);
                    break;            
                case 4250:
                case 4300:
                    try{
                        // Fallback: the right file is read and then moved to the temp name, so the
                        // next run finds it through the first read.
                        result = writter.readFile(rightFile);
                        writter.moveFile(rightFile,tempFile);
                    }catch(ModuleException e2){
                        switch (e2.getState().getCode()) {
                            case 4250:
                            case 4251:
                            case 4300:
                                result = EMPTY;
                                break;
                            default:
                                // The temp file is removed before an unexpected code is rethrown.
                                writter.removeFile(tempFile);
                                throw e2;

                        }

                    }


                    break;
                default:
                    writter.removeFile(rightFile);
                    throw e;
            }

        }


        return result;

    }

    /**
     * Expects the transaction section and the damage section separated by &#&, each made of CRLF
     * lines, with |&| somewhere in the text; without |&| it throws code 4251. Returns the rebuilt
     * text ending in |&|.
     */
    private String cleanState(String fileRead) throws ModuleException{
        if ((fileRead == null) || (fileRead.length() == 0) || (!(fileRead.contains("|&|")))){
            throw new ModuleException(new StateModule(4251, fileRead));
        }

        StringBuilder fileClean = new StringBuilder();

        long currentResevationId = key.getReservation().getId();

        SdkVirtualKeyUpdates updates = key.getVirtualKey().getUpdates();

        String[] stateSplit = fileRead.split("&#&");

        String[] stateTransactionLine = stateSplit[0].split("\r\n");

        if ((stateTransactionLine != null) && (stateTransactionLine.length != 0)) {
            if ((updates.getTransactions() != null) && (updates.getTransactions().getLastUploadedTransaction() != null)) {
                // With no recorded last uploaded transaction this block is skipped, so no
                // transaction line is kept and doChecking is never called.
                long lastUploadedTransaction = Long.valueOf(updates.getTransactions().getLastUploadedTransaction());

                for (String transaction : stateTransactionLine) {
                    transaction = Utils.replace(transaction, "|&|", "");
                    if (!transaction.equals("")) {
                        String[] split = transaction.split(";");
                        String transactionString =  split[0];
                        if(transactionString.contains("-")){
                            // Only the part after the first hyphen is parsed, so "3-42" gives
                            // transaction id 42.
                            transactionString = transactionString.split("-")[1];
                        }
                        long transactionId = Long.valueOf(transactionString);
                        long reservationId = Long.valueOf(split[1]);

                        // Example: last uploaded 40 and current reservation 7; "42;5;..." is kept
                        // as newer, "39;7;..." is kept for the reservation, "39;5;..." is dropped.
                        if(transactionId > lastUploadedTransaction || reservationId == currentResevationId){
                            fileClean.append(transaction);
                            fileClean.append("\r\n");
                        }

                        // Each current-reservation line is replayed with the date in field 10 and
                        // the check-in flag in field 13; the whole raw text is passed along.
                        if(reservationId == currentResevationId){
                            boolean isCheckIn = Boolean.valueOf(split[13]);
                            writter.doChecking(fileRead,
                                    transactionId,
                                    DataWriter.dateForModuleFormat.parseDateTime(split[10]),
                                    null,
                                    isCheckIn,
                                    false);
                        }
                    }
                }
            }

        }

        fileClean.append("&#&");

        // The damage section is read at index 1, so the input is expected to contain the &#&
        // separator.
        String[] stateDamageLine = stateSplit[1].split("\r\n");


        // For NONE, pending damage updates are folded in: REACTIVATE damages are appended and
        // TO_REMOVE uuids are filtered out of the module's lines.
        if(key.getStage().equals(KeyzeeKeyStage.NONE)){
            List<String> damageToRemove  = new ArrayList<String>();


            if((updates.getDamages() != null) && (updates.getDamages().getDamages() != null)){
                for(SdkDamage sdkDamage : updates.getDamages().getDamages()){
                    if(sdkDamage.getOperation().equals(SdkDamageOperation.REACTIVATE)){
                        // The uuid is searched in the text built so far (kept transactions and
                        // earlier reactivated damages), not in the module's damage lines, which
                        // are appended later.
                        if(!Utils.contains(fileClean.toString(), sdkDamage.getUuid())){
                            fileClean.append(DataWriter.formatDamage(sdkDamage));
                            fileClean.append("\r\n");
                        }
                    }
                    else{
                        if(sdkDamage.getOperation().equals(SdkDamageOperation.TO_REMOVE)){
                            damageToRemove.add(sdkDamage.getUuid());
                        }
                    }

                }
            }
            
            if ((stateDamageLine != null) && (stateDamageLine.length != 0)) {
                for (String s : stateDamageLine) {
                    String damageLine = Utils.replace(s, "|&|", "");
                    if (!damageLine.equals("")) {
                        String[] split = damageLine.split(";");
                        key.mergeDamage(split[1], writter.createDamageFromModule(split));

                        // A damage marked TO_REMOVE is still merged into the key but is left out
                        // of the rebuilt text; field 0 is compared with the uuid.
                        if(!damageToRemove.contains(split[0])){
                            fileClean.append(damageLine);
                            fileClean.append("\r\n");
                        }

                    }
                }
            }
        }
        else{
            
            // In other stages every module damage line is kept unchanged and merged into the key
            // by field 1.
            if ((stateDamageLine != null) && (stateDamageLine.length != 0)) {
                for (String s : stateDamageLine) {
                    String damageLine = Utils.replace(s, "|&|", "");
                    if (!damageLine.equals("")) {
                        String[] split = damageLine.split(";");
                        fileClean.append(damageLine);
                        fileClean.append("\r\n");
                        key.mergeDamage(split[1], writter.createDamageFromModule(split));
                    }
                }
            }
        }

        // The |&| terminator is always appended, so even an empty result passes the |&| check.
        fileClean.append("|&|");

        return fileClean.toString();
    }

    /**
     * Info lines are CRLF separated with reservation id in field 0, check-in flag in field 1 and
     * transaction id in field 2; without |&| it throws code 4251. Returns the kept lines followed
     * by |&|.
     */
    private String cleanInfo(String fileRead) throws ModuleException{        
        if ((fileRead == null) || (fileRead.length() == 0) || (!(fileRead.contains("|&|")))){
            throw new ModuleException(new StateModule(4251, fileRead));
        }

        StringBuilder fileClean = new StringBuilder();

        long currentResevationId = key.getReservation().getId();

        SdkVirtualKeyUpdates updates = key.getVirtualKey().getUpdates();
        
        
        String[] stateInfoLine = fileRead.split("\r\n");

        // As in cleanState, without a last uploaded transaction no info line is kept or replayed.
        if ((stateInfoLine != null) && (stateInfoLine.length != 0)
                && (updates.getTransactions() != null) && (updates.getTransactions().getLastUploadedTransaction() != null)) {
            long lastUploadedTransaction = Long.valueOf(updates.getTransactions().getLastUploadedTransaction());

            for (String info : stateInfoLine) {
                info = Utils.replace(info, "|&|", "");
                if (!info.equals("")) {
                    String[] split = info.split(";");
                    String transactionString =  split[2];
                    if(transactionString.contains("-")){
                        transactionString = transactionString.split("-")[1];
                    }
                    long transactionId = Long.valueOf(transactionString);
                    long reservationId = Long.valueOf(split[0]);

                    if(transactionId > lastUploadedTransaction || reservationId == currentResevationId){
                        fileClean.append(info);
                        fileClean .append("\r\n");
                    }
                }
            }
        }

        fileClean.append("|&|");

        // The second pass walks the already filtered text, so only lines kept above can be
        // replayed; a result of just |&| strips to an empty line and is skipped.
        stateInfoLine = fileClean.toString().split("\r\n");

        if ((stateInfoLine != null) && (stateInfoLine.length != 0)) {

            for (String info : stateInfoLine) {
                info = Utils.replace(info, "|&|", "");
                if (!info.equals("")) {
                    String[] split = info.split(";");
                    long reservationId = Long.valueOf(split[0]);

                    if (reservationId == currentResevationId) {
                        boolean isCheckIn = Boolean.valueOf(split[1]);

                        String transactionString =  split[2];
                        if(transactionString.contains("-")){
                            transactionString = transactionString.split("-")[1];
                        }
                        long transactionId = Long.valueOf(transactionString);
                        KeyzeeKeyStage oldStage = key.getStage();

                        // The full cleaned text is handed over for every current-reservation line,
                        // not just the line being replayed.
                        writter.doPostChecking(fileClean.toString(), transactionId, isCheckIn);

                        // For a check-in line the NEED_POST_CHECKING_OUT stage seen before the
                        // call is put back, whatever doPostChecking set.
                        if(isCheckIn && oldStage.equals(KeyzeeKeyStage.NEED_POST_CHECKING_OUT)){
                            key.setStage(KeyzeeKeyStage.NEED_POST_CHECKING_OUT);
                        }
                    }
                }
            }
        }
        return fileClean.toString();
    }


}
