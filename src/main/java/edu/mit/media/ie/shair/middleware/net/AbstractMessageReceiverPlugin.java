package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.TypeUtil;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;

import java.io.IOException;

/**
 * This class implements a standard way of receiving messages,
 * stripping events out of the way. It performs the casts
 * necessary to call {@link #messageReceived(Peer, RawMessage)}
 * with the message carried by a {@link MessageReceivedEvent}
 * using the generic type given at subclass instantiation.
 */
public abstract class AbstractMessageReceiverPlugin<T extends RawMessage> extends AbstractLoggableEventExchanger {

    public AbstractMessageReceiverPlugin(EventBus eventBus, Peer localPeer){
        super(eventBus, localPeer);
    }

    @Subscribe
    public final void messageReceivedEvent(MessageReceivedEvent event){
        T message;
        try{
            // A ClassCastException here means the message is not for this plugin, so it is dropped
            // without a failure report.
            message = TypeUtil.uncheckedCast(event.getMessage(), null);
        } catch (ClassCastException e){
            return; // not a relevant message for this plugin, return immediately
        }
        // Because T is erased, a wrong message type may only surface inside messageReceived. It is
        // also dropped silently, while any other exception is reported against the event.
        try{
            messageReceived(event.getSender(), message);
        }catch (ClassCastException e1){
            // the message turned out not to be of the expected type; ignore it
        } catch (Exception e2){
            reportFail(event, e2);
        }
    }

    /**
     * Called once for each received message that passed the cast.
     */
    public abstract void messageReceived(Peer sender, T message) throws IOException;

}
