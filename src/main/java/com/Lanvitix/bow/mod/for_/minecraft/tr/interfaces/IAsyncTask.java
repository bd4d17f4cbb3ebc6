/*
 * Callback pair for an RSS loading task: one receives the loaded list of entries, and
 * onConnectionInternet takes no arguments.
 */
package com.Lanvitix.bow.mod.for_.minecraft.tr.interfaces;

import com.Lanvitix.bow.mod.for_.minecraft.tr.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> result);

    void onConnectionInternet();
}
