package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;
import java.util.Map;

/**
 * A DeviceManager whose reader runs EMV transactions: the card is read (swiped, inserted or
 * tapped), the host authorizes it online and the reader completes it. Each answer reaches the
 * handler as a response map with Command, ResponseCode, ResponseType and CardType, and the data
 * objects the reader was told to answer with at that step; the reader's card events (card
 * inserted, removed) come as progress.
 */
public interface TransactionManager {

    /**
     * Tells the reader which data objects to answer with at a step of the transaction: the
     * command is one of the Configure*DOLData commands.
     */
    void configureDataObjects(Command command, List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);

    /**
     * Gives the reader the card applications it may choose for a tapped card.
     */
    void submitContactlessAIDList(List<ApplicationIdentifier> aids, DeviceResponseHandler deviceResponseHandler);

    /**
     * Waits for a card. The answer is the card's data (a swipe or tap), the card's applications
     * to choose from (Parameter.ListOfApplicationIdentifiers) or the inserted card's first data.
     */
    void startTransaction(Map<Parameter, Object> data, DeviceResponseHandler deviceResponseHandler);

    /**
     * The application chosen among the inserted card's (Parameter.ApplicationIdentifier, hex).
     */
    void selectApplication(Map<Parameter, Object> data, DeviceResponseHandler deviceResponseHandler);

    /**
     * Goes on with the inserted card: the answer holds the data for the online authorization.
     */
    void sendTransactionData(Map<Parameter, Object> data, DeviceResponseHandler deviceResponseHandler);

    /**
     * Hands the reader the host's answer (Parameter.ResultofOnlineProcess, AuthorizationCode,
     * AuthorizationResponseCode); the reader's own answer ends the transaction.
     */
    void completeTransaction(Map<Parameter, Object> data, DeviceResponseHandler deviceResponseHandler);

    /**
     * Ends the transaction at the reader, waiting for a card or not.
     */
    void stopTransaction(DeviceResponseHandler deviceResponseHandler);

    /**
     * Answers once no card is in the reader; timeout in seconds, 0 for as long as it takes.
     */
    void waitForCardRemoval(int timeout, DeviceResponseHandler deviceResponseHandler);
}
