// Stand-in for the recyclerview library's LinearLayoutManager: scrolls the stand-in list to a row
// and tells which row is the first one shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int index = 0; index < recyclerView.rows.getChildCount(); index++) {
                View row = recyclerView.rows.getChildAt(index);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return index;
                }
            }
        }
        return -1;
    }
}
