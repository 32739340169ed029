package com.allarel.server;

public abstract class SyncCall {
	
	private Object _result;
	
	public abstract void preWait();
	protected abstract void postWait(Object returned);
	public void postWait(){
		postWait(_result);
	}

	
	/**
	 * to notify the blocking call
	 * @param result return of task
	 */
	public void notify(Object result) {
		// Callers must hold this object's monitor, or notifyAll throws
		// IllegalMonitorStateException.
		this._result = result;
		super.notifyAll();
	}

	public Object getResult(){
		return _result;
	}
}
