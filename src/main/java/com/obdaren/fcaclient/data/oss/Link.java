package com.obdaren.fcaclient.data.oss;

/**
 * A catalog hypermedia link ({rel, href}); the same shape as OSSLink.
 */
public class Link extends OSSLink {
}
