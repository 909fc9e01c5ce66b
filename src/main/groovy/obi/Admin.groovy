/*
 * Manages an Oracle BI domain over a WebLogic JMX connection. The constructor connects, reads the
 * BI and Oracle instance key fragments from the BIDomain MBean, and builds the other admin MBeans
 * from them, so every other method relies on connect having succeeded. Configuration changes
 * (catalog location, repository upload, resync) follow a lock, change, commit("WARNING") sequence
 * on the BIDomain bean, rolling back and rethrowing if either the lock or the change fails.
 * Component control looks up deployed components by name pattern and starts or stops each matching
 * process MBean in turn.
 */
package obi

import common.Utils

import groovy.util.logging.Slf4j

import javax.management.MBeanServerConnection
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL
import javax.naming.Context

@Slf4j
class Admin {
    String username
    String password
    String url
    JMXConnector jmxConnector
    MBeanServerConnection server
    String oracleInstance
    String biInstance

    // Beans
    GroovyMBean biDomainBean
    GroovyMBean servConfigBean
    GroovyMBean oracleInstanceBean
    GroovyMBean oracleInstanceBIBean
    GroovyMBean biInstanceBean
    GroovyMBean biPresServConfBean

    Admin(String username, String password, String url) {
        connect(username, password, url)
    }

    Admin(String username, String password) {
        // Defaults to the t3 protocol on this host's port 7001.
        this(username, password, "t3://${Utils.getHostname()}:7001")
    }

    def connect(String username, String password, String url) {
        this.url = url
        this.username = username
        this.password = password

        def urlBase = "service:jmx:$url"
        def urlRuntime = "/jndi/weblogic.management.mbeanservers.domainruntime"

        def serviceURL = urlBase + urlRuntime
        def h = new Hashtable()

        // Hashtable rejects null values, so a null username or password throws
        // NullPointerException here, which is reported as incomplete credentials.
        try {
            h.put(Context.SECURITY_PRINCIPAL, username)
            h.put(Context.SECURITY_CREDENTIALS, password)
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote")
        } catch (NullPointerException e) {
            throw new Exception("Admin server credentials are incomplete.")
        }

        try {
            // Any failure while connecting or obtaining the connection is rethrown with only the
            // service URL in its message.
            jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL(serviceURL), h)
            server = jmxConnector.getMBeanServerConnection()
            log.debug "JMX connection successful: $serviceURL"
        } catch (Exception e) {
            throw new Exception ("Unable to connect to: $serviceURL")
        }

        biDomainBean = constructBean("oracle.biee.admin:type=BIDomain,group=Service")
        // Takes the first BIInstances object name, splits it on commas and keeps the second part.
        // For "d:type=X,k=v,group=G" it keeps "k=v", and that key=value fragment is spliced into
        // the later object names.
        biInstance = biDomainBean.BIInstances[0].toString().split(",").collect{it}[1]
        // Splits the first OracleInstances name on commas, then the first part on the colon. For
        // "d:k=v,type=X" it keeps "k=v".
        oracleInstance = biDomainBean.OracleInstances[0].toString().split(",").collect{it}[0].split(":").collect{it}[1]

        servConfigBean = constructBean("oracle.biee.admin:type=BIDomain.BIInstance.ServerConfiguration,$biInstance,group=Service")
        biInstanceBean = constructBean("oracle.biee.admin:type=BIDomain.BIInstance,$biInstance,group=Service")
        oracleInstanceBean = constructBean("oracle.biee.admin:$oracleInstance,type=BIDomain.OracleInstance,group=Service")
        oracleInstanceBIBean = constructBean("oracle.biee.admin:$oracleInstance,type=BIDomain.OracleInstance.BIInstanceDeployment,$biInstance,group=Service")
        biPresServConfBean = constructBean("oracle.biee.admin:type=BIDomain.BIInstance.PresentationServerConfiguration,$biInstance,group=Service")

        // Reads ServiceStatus once, so a bad instance fragment shows up during connect rather than
        // later.
        displayStatus()
    }

    def constructBean(beanName) {
        return new GroovyMBean(server, beanName)
    }

    def getDomainStatus() {
        biInstanceBean.ServiceStatus
    }

    def displayStatus() {
        log.info("Status: " + getDomainStatus())
    }

    def getApplicationName() {
        // The stored fragment is "key=value"; this returns the value part, and the same holds for
        // getInstanceName.
        oracleInstance.split("=").collect{it}[1]
    }

    def getInstanceName() {
        biInstance.split("=").collect{it}[1]
    }

    def getInstanceHome() {
        oracleInstanceBean.InstanceHome.toString()
    }

    def getCatalogDir() {
        // Single-quoted placeholders are replaced literally: $ORACLE_INSTANCE with the instance
        // home and $COMPONENT_NAME with the ProcessId of the first obips component.
        def catalogDir = new File(biPresServConfBean.WebCatalogSharedLocation.replace('$ORACLE_INSTANCE', getInstanceHome()).replace('$COMPONENT_NAME', constructBean(getMatchingComponents("obips")[0]).ProcessId))
        log.info("presentation catalog: $catalogDir")
        return catalogDir
    }

    def setCatalogDir(String catalogDir) {
        // The lock must succeed before the setting changes; if it fails, a rollback is attempted
        // and the original error is rethrown.
        try {
            biDomainBean.lock()
            log.info "Domain locked"
        } catch (Throwable e) {
            biDomainBean.rollback() //try to rollback
            log.error("Error: $e")
            throw e
        }
        try {
            biPresServConfBean.WebCatalogSharedLocation = catalogDir
            log.info "Presentation services updated"
        } catch (Throwable e) {
            biDomainBean.rollback()
            log.error("Error: $e")
            throw e
        }
        // Commit is reached only when both the lock and the change succeeded.
        biDomainBean.commit("WARNING")
        log.info "Domain committed"
        log.info("Catalog updated: $catalogDir")
    }

    def setCatalogDir(File catalogDir) {
        // Canonical path resolves a relative file against the working directory before it is sent
        // to the server.
        setCatalogDir(catalogDir.canonicalPath)
    }

    def getMatchingComponents(String componentName) {
        // findAll with =~ accepts partial matches, so "obips" selects names such as
        // coreapplication_obips1 and coreapplication_obips12.
        def regexp = "coreapplication_${componentName}\\d"
        oracleInstanceBIBean.Components.findAll{it =~ regexp}
    }

    def uploadRepository(File repository, String password) {
        uploadRepository(repository.canonicalPath, password)
    }

    def uploadRepository(String path, String password) {
        try {
            biDomainBean.lock()
            log.info "Domain locked"
        } catch (Throwable e) {
            biDomainBean.rollback()
            log.error("Error: $e")
            throw e
        }
        try {
            servConfigBean.uploadRepository(path, password)
            log.info "Repository uploaded"
        } catch (Throwable e) {
            biDomainBean.rollback()
            log.error("Error: $e")
            throw e
        }
        biDomainBean.commit("WARNING")
        log.info "Domain committed"
    }

    def resyncRepository() {
        try {
            biDomainBean.lock()
            log.info "Domain locked"
        } catch (Throwable e) {
            biDomainBean.rollback() //try to rollback
            log.error("Error: $e")
            throw e
        }
        try {
            servConfigBean.resyncRepository()
            log.info "Repository synchronized"
        } catch (Throwable e) {
            biDomainBean.rollback()
            log.error("Error: $e")
            throw e
        }
        biDomainBean.commit("WARNING")
        log.info "Domain committed"
    }

    def downloadRepository(String repositoryPath) {
        downloadRepository(new File(repositoryPath))
    }

    def downloadRepository(File repository) {
        // Resync runs first under its own lock and commit; an existing local file is then deleted
        // before the server writes the download.
        resyncRepository()
        if (repository.exists()) {
            repository.delete()
        }

        // Downloading changes no domain setting, so no lock or rollback is involved.
        try {
            servConfigBean.downloadRepository(repository.canonicalPath)
            log.info "Repository downloaded"
        } catch (Throwable e) {
            log.error("Error: $e")
            throw e
        }
    }

    def controlComponent(String component, control='restart') {
        // Control values other than restart, start and stop do nothing and log nothing.
        switch (control) {
            case "restart":
                stopComponent(component)
                startComponent(component)
                log.info "All $component components restarted"
                break
            case ["start"]:
                startComponent(component)
                log.info "All $component components started"
                break
            case ["stop"]:
                stopComponent(component)
                log.info "All $component components stopped"
                break
        }
    }

    def controlComponent(List component, control='restart') {
        // Names are handled in list order, each completing its full control action before the
        // next.
        component.each{controlComponent(it, control)}
    }

    def stopComponent(String component) {
        getMatchingComponents(component).each {
            def mbean = constructBean(it)
            // Only running components are stopped, so repeated stops are harmless.
            if (mbean.Started) {
                mbean.stop()
                log.info "Component ${mbean.ProcessId} stopped"
            }
        }
    }

    def startComponent(String component) {
        getMatchingComponents(component).each {
            def mbean = constructBean(it)
            if (!mbean.Started) {
                mbean.start()
                // The five-second pause is taken for any component whose name contains "obips".
                if (it =~ /obips/) sleep(5000)
                log.info "Component ${mbean.ProcessId} started"
            }
        }
    }
}
