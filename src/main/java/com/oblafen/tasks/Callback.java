/*
 * Receives a background task's final result, called from its onPostExecute.
 */
package com.oblafen.tasks;

public interface Callback {

	void onResult(Object result);

}
