/*
 * Stand-in for the WebLogic t3 JMX protocol provider, which is not served: JMX finds it through the
 * provider package that obi.Admin names, and it connects to the admin server stand-in
 * (stubs.AdminServer) that runs in this JVM on the URL's port, with that server's credentials.
 */
package weblogic.management.remote.t3

import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorProvider
import javax.management.remote.JMXServiceURL
import javax.naming.Context
import stubs.AdminServer

class ClientProvider implements JMXConnectorProvider {

    JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> env) {
        def admin = AdminServer.servers[url.port]
        if (!admin) throw new IOException("Connection refused: ${url.host}:${url.port}")
        if ([env[Context.SECURITY_PRINCIPAL], env[Context.SECURITY_CREDENTIALS]] != [admin.user, admin.password])
            throw new SecurityException('Invalid user name or password')
        [connect: { Object... args -> }, getMBeanServerConnection: { Object... args -> admin.mbeans },
         close: { -> }, getConnectionId: { -> "t3-${url.port}".toString() }] as JMXConnector
    }
}
