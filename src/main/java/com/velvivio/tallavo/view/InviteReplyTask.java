/*
 * Holds the storage interactor, the invited patient id and the broker delivery tag for one
 * invitation. On run it hands itself to an InviteReplySender, which sends the reply on the same
 * thread.
 */
package com.velvivio.tallavo.view;

import com.velvivio.tallavo.model.storage.StorageInteractor;

public class InviteReplyTask implements Runnable {
    public final StorageInteractor interactor;
    public final String patientId;
    public final long deliveryTag;

    public InviteReplyTask(PatientInviteHandler anInviteHandler, StorageInteractor anInteractor,
                    String aPatientId, long transferTag) {
        this.interactor = anInteractor;
        this.patientId = aPatientId;
        this.deliveryTag = transferTag;
    }

    @Override
    public void run() {
        InviteReplySender sender = new InviteReplySender(this);
        sender.run();
    }
}
