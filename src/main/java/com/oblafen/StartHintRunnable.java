/*
 * Opens StartHintActivity when run. The intent is built from the handler's activity and started
 * through the handler's context as a new task.
 */
package com.oblafen;

import android.content.Intent;

class StartHintRunnable
    implements Runnable {

    final ShowCommandHandler host;


    StartHintRunnable(ShowCommandHandler showcommandhandler)
    {
        host = showcommandhandler;
    }

    @Override
    public void run()
    {
        Intent intent = new Intent(host.activity, StartHintActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.context.startActivity(intent);
    }
}
