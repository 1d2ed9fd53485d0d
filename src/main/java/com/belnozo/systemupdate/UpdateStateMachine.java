package com.belnozo.systemupdate;

import com.belnozo.systemupdate.statemachine.EventDrivenStateMachine;
import com.belnozo.utils.LogUtils;

/**
 * Implementation of the state machine that manages the update process.
 * 
 * It is based on a base class EventDrivenStateMachine that handles
 * states and events changes but is not "application-aware".
 *
 */
public class UpdateStateMachine extends EventDrivenStateMachine {

	// string used for logging
	private static String TAG = "UpdateStateMachine";
	
	/**
	 * States for the update state machine
	 */
	public enum SmState
	{
		// Initial state
		INITIAL,
		// State machine checks if the package content is valid
		CHECKING_PKG,
		//  Package content is valid.
		//  Installation process is stopped until the user press "OK"
		SHOW_PKG_INFO,
		// Checking signature on user request.
		CHECKING_SIGNATURE_BY_USER_REQUEST,
		// Signature check requested by the user succeeded
		SIGNATURE_CHECK_BY_USER_REQUEST_SUCCESS,
		// From any user-level dialog the user can cancel the upgrade and select another package to install
		SELECT_ANOTHER_PKG,
		// State machine handles pre install operations/check for electric / package / signature
		PRE_INSTALL_OPERATIONS,
		// It was not possible to perform pre installations operations.
		PRE_INSTALL_ERROR,
		// At this, just before package installation, a confirmation dialog is shown to the user.
		INSTALL_CONFIRMATION_DIALOG,
		// State machine handles everything needed for the installation process
		INSTALL,
		// Show fatal error screen
		FATAL_ERROR,
		// Exit from system update application
		EXIT
	}
	
	public enum SmEvent
	{
		// The upgrade process begin. Any init/preparation should be passed happily
		BEGIN,		
		//at any dialog, the used select "OK"
		USER_CHOICE_OK,
		//at any dialog, the user choice to cancel the upgrade
		USER_CHOICE_CANCEL,
		//at any dialog, the user press hardware back button
		USER_CHOICE_BACK,
		//user select system update activity/package content "install"
		USER_CHOICE_ON_PKG_FILE_PREFERENCE,
		//user requests the signature verification
		USER_CHOICHE_ON_SIGNATURE_VERIFICATION,		
		//the check of the package content completed successfully
		SERVICE_CHECK_OK,
		//a check failed
		CHECK_FAILURE,
		//the pre install operations completed successfully
		SERVICE_PREOPS_OK
	}
	
	// State Machine Handler, set by constructor.
	private StateMachineHandler m_StateMachineHandler = null;
	
	public UpdateStateMachine(StateMachineHandler listener)
	{
		super(SmState.INITIAL.ordinal());
		
		this.m_StateMachineHandler = listener;		
	}
	
	public void processEvent(SmEvent evt)
	{
		LogUtils.debugLog(TAG, "processEvent(" + evt +")");
		super.edsmProcessEvent(evt.ordinal());		
	}

	public SmState getCurrentState()
	{
		int stateId = super.edsmGetCurrentState();		
		return SmState.values()[stateId];
	}
	
	/**
	 * Handler for the state machine.
	 *
	 */
	public interface StateMachineHandler
	{
		/**
		 * Handle a state for the state machine.
		 * @param state the state to handle
		 */
		void processState(SmState state);
		
		/**
		 * Returns the state to go to when an event is received, based on the current state.
		 * @param evt the received event
		 * @return the next state
		 */
		SmState getNextState(SmEvent evt);
	}

	@Override
	protected int getNextState(int evtId) {
		SmState nextState = this.m_StateMachineHandler.getNextState(SmEvent.values()[evtId]);
		LogUtils.debugLog(TAG, "getNextState(" + evtId +"): next state is " + nextState);
		return nextState.ordinal();
	}

	@Override
	protected void processState(int stateId) {
		LogUtils.debugLog(TAG, "processState(" + SmState.values()[stateId] +")");
		this.m_StateMachineHandler.processState(SmState.values()[stateId]);
	}
}
