/*
 * Serializable holder for one event that Connection parses from the server, with the event's
 * command ids kept in a nested class; all fields are package-private and set directly.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import java.io.Serializable;

public class EventPOJO implements Serializable {
	/**
	 * A non-static inner class, so each instance is created through an owning event (event.new
	 * CommandsPOJO()) and serializing it also serializes that event.
	 */
	class CommandsPOJO implements Serializable {
	    String Id;

	    public CommandsPOJO() {}

	    @Override
	    public String toString() {
	    	return "Id: " + Id;
	    }

	    @Override
	    public boolean equals(Object o) {
	    	if (o == null) return false;
	    	else if (o == this) return true;
	    	if (!(o instanceof CommandsPOJO)) return false;

	    	return ((CommandsPOJO)o).Id.equals(this.Id);
	    }
	}
	
    Integer EventId;
    Integer CategoryId;
    String State;
    String CategoryDescriptor;
    String Cause;
    String SrcDescriptor;
    String CreationTime;
    CommandsPOJO[] Commands;
    
    @Override
    public String toString() {
    	return "EventId: " + EventId.toString() + "\n" +
    					"CategoryId: " + CategoryId.toString() + "\n" +
    					"State: " + State + "\n" +
    					"CategoryDescriptor: " + CategoryDescriptor + "\n" +
    					"Cause: " + Cause + "\n" +
    					"SrcDescriptor: " + SrcDescriptor + "\n" +
    					"CreationTime: " + CreationTime + "\n" +
    					"Commands: " + Commands.length;
    }
}
