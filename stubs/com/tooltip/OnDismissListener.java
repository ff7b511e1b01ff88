// Stand-in for the com.tooltip library: told when a tooltip closes.
package com.tooltip;

public interface OnDismissListener {
    void onDismiss();
}
