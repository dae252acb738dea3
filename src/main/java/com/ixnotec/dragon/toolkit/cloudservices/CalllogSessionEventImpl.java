/*
 * Adapts a calllog session event from either of two client SDK packages to the toolkit's
 * SessionEvent interface. The constructor casts the supplied object to the package chosen by
 * newCop and leaves the other field null. Every method then dispatches on that flag. Child event
 * builders are wrapped with the same flag, so a tree of events stays on one SDK.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.SessionEvent;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.Map;

public class CalllogSessionEventImpl implements SessionEvent {
    
    private final boolean _newCop;    
    private final com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent _legacySessionEvent;
    private final com.ixnotec.nmsp.client2.sdk.components.core.calllog.SessionEvent _newSessionEvent;
    
    /**
     * The object must be an instance of the SDK type selected by newCop, or the cast throws
     * ClassCastException; a null object is stored as null.
     */
    public CalllogSessionEventImpl(Object sessionEvent, boolean newCop) {
        _newCop = newCop;
        if (!_newCop) {
            _legacySessionEvent = (com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent)sessionEvent;
            _newSessionEvent = null;
        } else {
            _newSessionEvent = (com.ixnotec.nmsp.client2.sdk.components.core.calllog.SessionEvent)sessionEvent;
            _legacySessionEvent = null;        
        }
    }
    
    /**
     * Returns the raw SDK event as Object, so the caller casts it to whichever package the flag
     * selects.
     */
    protected Object getSessionEvent() {
        if (!_newCop) {
            return  _legacySessionEvent;
        } else {
            return _newSessionEvent;
        }
    }

    @Override
    public SessionEventBuilder createChildEventBuilder(String name) {
        Checker.checkArgForNull("eventName", name);
        // When no SDK event is wrapped, no child can be created and null is returned instead of a
        // builder.
        if ((_newCop?_newSessionEvent:_legacySessionEvent) != null) {
            return new CalllogSessionEventBuilderImpl(_newCop?_newSessionEvent.createChildEventBuilder(name):_legacySessionEvent.createChildEventBuilder(name), _newCop);
        }
        else {
            return null;
        }
    }

    @Override
    public SessionEventBuilder createChildEventBuilder(String name, String state) {
        Checker.checkArgForNull("eventName", name);
        if ((_newCop?_newSessionEvent:_legacySessionEvent) != null) {
            return new CalllogSessionEventBuilderImpl(_newCop?_newSessionEvent.createChildEventBuilder(name, state):_legacySessionEvent.createChildEventBuilder(name, state), _newCop);
        }
        else {
            return null;
        }
    }
    
    @Override
    public String getId() {
        return _newCop?_newSessionEvent.getId():_legacySessionEvent.getId();
    }

    @Override
    public String getName() {
        return _newCop?_newSessionEvent.getName():_legacySessionEvent.getName();
    }

    @Override
    public Map<String, String> getRefIds() {
        return _newCop?_newSessionEvent.getRefIds():_legacySessionEvent.getRefIds();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof CalllogSessionEventImpl)) {
            return false;
        }
        CalllogSessionEventImpl other = (CalllogSessionEventImpl)o;
        // Only the field chosen by this instance's flag is compared with the same field of the
        // other object; if this side wraps null, the objects are equal only when the other's
        // active event is also null.
        if ((_newCop?_newSessionEvent:_legacySessionEvent) == null) {
            if ((other._newCop?other._newSessionEvent:other._legacySessionEvent) != null) {
                return false;
            }
        } else if (!(_newCop?_newSessionEvent.equals(other._newSessionEvent):_legacySessionEvent.equals(other._legacySessionEvent))) {
            return false;
        }
        return true;
    }
      
}
