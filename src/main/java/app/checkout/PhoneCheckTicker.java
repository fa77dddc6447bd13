/*
 * Adds one to the flow's shared pollCount each time its timer fires.
 */
package app.checkout;

import java.util.TimerTask;

class PhoneCheckTicker extends TimerTask {
    final OrderFlow flow;
    PhoneCheckTicker(OrderFlow flow) {
        this.flow = flow;
    }

    @Override
    public void run() {
        flow.pollCount += 1;
    }
}
