/*
 * Stand-in for the Meizu push SDK's result of subscribing an alias (served by no registry here). The app
 * reads nothing from it.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
