/*
 * Backs the JMS connection, session, queue, sender, receiver and message with dynamic proxies
 * whose handler routes sends and receives to the queue manager.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

/**
 * Stand-in for the MQe library's JMS objects: the connection, session,
 * queue, sender, receiver and message behind the javax.jms interfaces.
 * It answers the calls that the MQe configuration tool makes; any other
 * call throws UnsupportedOperationException. A text message is sent as
 * fields holding its text.
 */
class MQeJmsObject implements InvocationHandler {

    private static final String TEXT = "text";

    private MQeQueueManager manager;
    private String queueManager;
    private String queue;
    private String text;

    MQeJmsObject(MQeQueueManager manager, String queueManager, String queue, String text) {
        this.manager = manager;
        this.queueManager = queueManager;
        this.queue = queue;
        this.text = text;
    }

    static Object make(Class type, MQeJmsObject object) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, object);
    }

    private static MQeJmsObject of(Object proxy) {
        return (MQeJmsObject)Proxy.getInvocationHandler(proxy);
    }

    /** Answers a call; an exception that the call does not declare comes as a JMSException. */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return answer(method, args);
        } catch (Exception e) {
            if (e instanceof RuntimeException || e instanceof JMSException) {
                throw e;
            }
            JMSException jmsException = new JMSException(e.toString());
            jmsException.setLinkedException(e);
            throw jmsException;
        }
    }

    private Object answer(Method method, Object[] args) throws Exception {
        String call = method.getName();
        // Start does nothing here: a receive gets messages before start, whereas in JMS a stopped
        // connection delivers none.
        if (call.equals("start")) {
            return null;
        } else if (call.equals("close") && method.getDeclaringClass() == Connection.class) {
            manager.close();
            return null;
        } else if (call.equals("createQueueSession")) {
            return make(QueueSession.class, this);
        } else if (call.equals("createQueue")) {
            // "QM+queue" names the queue of another queue manager
            String name = (String)args[0];
            int plus = name.indexOf('+');
            if (plus < 0) {
                return make(Queue.class, new MQeJmsObject(manager, manager.getName(), name, null));
            }
            return make(Queue.class, new MQeJmsObject(manager, name.substring(0, plus), name.substring(plus + 1), null));
        } else if (call.equals("createSender")) {
            return make(QueueSender.class, of(args[0]));
        } else if (call.equals("createReceiver") && args.length == 1) {
            return make(QueueReceiver.class, of(args[0]));
        } else if (call.equals("createTextMessage") && args != null) {
            return make(TextMessage.class, new MQeJmsObject(null, null, null, (String)args[0]));
        } else if (call.equals("getText")) {
            return text;
        } else if (call.equals("send") && args.length == 1) {
            MQeFields msg = new MQeFields();
            msg.putAscii(TEXT, of(args[0]).text);
            manager.putMessage(queueManager, queue, msg, null, 0L);
            return null;
        } else if (call.equals("receive") && args != null) {
            // A timeout of 0 here returns null at once when no message waits, whereas JMS
            // receive(0) blocks until one arrives.
            MQeFields msg = manager.waitForMessage(queueManager, queue, null, null, 0L, ((Long)args[0]).longValue());
            if (msg == null) {
                return null;
            }
            // fields without a text are a plain message
            return make(msg.contains(TEXT) ? TextMessage.class : Message.class,
                new MQeJmsObject(null, null, null, msg.contains(TEXT) ? msg.getAscii(TEXT) : null));
        }
        throw new UnsupportedOperationException(method.toString());
    }
}
