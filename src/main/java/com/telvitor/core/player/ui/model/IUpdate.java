/*
 * Callback that receives a CoverTask on update; ViewHolder implements it to pass the task on.
 */
package com.telvitor.core.player.ui.model;

import com.telvitor.core.player.utils.cache.CoverTask;

public interface IUpdate {
    void onUpdate(CoverTask coverTask);
}
