/*
 * Counts timer ticks by raising the flow's shared pollCount by one.
 */
package app.checkout;

import java.util.TimerTask;

class ProductCheckTicker extends TimerTask {
    final OrderFlow flow;
    ProductCheckTicker(OrderFlow flow) {
        this.flow = flow;
    }

    @Override
    public void run() {
        flow.pollCount += 1;
    }
}
