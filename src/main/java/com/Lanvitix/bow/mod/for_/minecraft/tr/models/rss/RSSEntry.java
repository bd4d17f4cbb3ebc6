package com.Lanvitix.bow.mod.for_.minecraft.tr.models.rss;

/**
 * An item of an RSS feed, as IAsyncTask hands them on; nothing reads a member of it yet.
 */
public class RSSEntry {
}
