/*
 * Holds three boolean flags in one process-wide instance that callers read and write through plain
 * getters and setters. getInstance builds the instance on its first call and returns that same
 * object afterwards, so a flag set by one caller is seen by every other caller while the class
 * stays loaded.
 */
package ca.welvirix.app.services.utils;

public class VariableStore {

    private static VariableStore mInstance= null;

    private boolean waitingForSendAllUnitsInformation;
    private boolean waitingForSendStatistics;
    private boolean waitingForGetTargetKits;

	/**
	 * All three flags start false on the new instance.
	 */
	private VariableStore(){
        waitingForSendAllUnitsInformation = false;
        waitingForSendStatistics = false;
        waitingForGetTargetKits = false;
	}

	/**
	 * The instance is created lazily on the first call, and each later call returns it unchanged.
	 */
	public static VariableStore getInstance(){
        if(mInstance == null)
        {
            mInstance = new VariableStore();
        }
        return mInstance;
    }

    public boolean getWaitingForSendAllUnitsInformation() {
        return waitingForSendAllUnitsInformation;
    }

    public void setWaitingForSendAllUnitsInformation(boolean value) {
        waitingForSendAllUnitsInformation = value;
    }

    public boolean getWaitingForSendStatistics() {
        return waitingForSendStatistics;
    }

    public void setWaitingForSendStatistics(boolean value) {
        waitingForSendStatistics = value;
    }

    public boolean getWaitingForGetTargetKits() {
        return waitingForGetTargetKits;
    }

    public void setWaitingForGetTargetKits(boolean value) {
        waitingForGetTargetKits = value;
    }
}
