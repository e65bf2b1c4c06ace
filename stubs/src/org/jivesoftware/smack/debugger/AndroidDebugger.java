/*
 * Stand-in for org.jivesoftware.smack.debugger.AndroidDebugger of asmack (not in Smack 3.2.1): the
 * class the app names in the system property smack.debuggerClass. The app turns the connection
 * debugger off (AnsaApplication sets DEBUG_ENABLED to false), so the class is never created; only
 * its name is needed.
 */
package org.jivesoftware.smack.debugger;

public class AndroidDebugger {
}
