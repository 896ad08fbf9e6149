package com.welnonia.owl.funnyowlwallpaper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

final class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
  private final int halfSpacing;

  /**
   * Puts the given spacing in dp between neighbouring cells, half of it on each side of a cell.
   */
  GridSpacingDecoration(Context context, float dp)
  {
    halfSpacing = Math.round(dp * context.getResources().getDisplayMetrics().density / 2);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
  {
    outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
  }
}
