/*
 * Takes the inventory query outcome for an InventorySetupTask and reports setup success and
 * subscription support to the task's BillingBridge, calling onInventoryReady only when the main
 * result is not a failure.
 */
package com.evvivan.u3d.plugins.google.iab;

class InventoryQueryListener implements InventoryCallback
{
	final InventorySetupTask task;
	
	InventoryQueryListener(InventorySetupTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onInventoryQueried(BillingResult result, BillingResult subsResult) 
	{
		// A non-null failed result ends setup here: subscriptions are marked unsupported with code
		// 3, and onInventoryReady is not called.
		if(result != null && result.isSuccess() == false){
			task.owner.onSetupResult(false, result.getResponse());
			task.owner.updateInventoryState(false, 3); 
			return;
		}
		
		task.owner.onSetupResult(true, result.getResponse());
		
		boolean subSupported = false;
		// Code 3 and "unsupported" are kept when no subscriptions result arrives.
		int response = 3;
		

		// For example, a successful subsResult with response 0 gives updateInventoryState(true,
		// 0).
		if(subsResult != null){
			subSupported = subsResult.isSuccess();
			response = subsResult.getResponse();
		}
		task.owner.updateInventoryState(subSupported, response);
		task.owner.onInventoryReady();

	}
}
