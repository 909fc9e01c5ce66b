/*
 * Stand-in for the 11g WebLogic admin server, which is not rebuilt: an MBean server in this JVM,
 * reached through the t3 provider stand-in, holding the BI domain MBeans with the attributes and
 * operations that obi.Admin reads and calls. Changes need the domain lock; the repository and the
 * catalog live under <domainHome>/instances/instance1.
 */
package stubs

import javax.management.*

class AdminServer {

    static Map<Integer, AdminServer> servers = [:]

    MBeanServer mbeans = MBeanServerFactory.newMBeanServer()
    String user, password

    static AdminServer start(File domainHome, int port, String user, String password) {
        def admin = new AdminServer(user: user, password: password)
        def home = new File(domainHome, 'instances/instance1')
        def repository = new File(home, 'bifoundation/OracleBIServerComponent/coreapplication_obis1/repository/liverpd.rpd')
        def locked = false
        def change = { Closure work -> if (!locked) throw new IllegalStateException('The domain is not locked'); work() }
        def base = 'oracle.biee.admin:'
        def instance = "${base}type=BIDomain.BIInstance,biInstance=coreapplication,group=Service"
        def oracle = "${base}oracleInstance=instance1,type=BIDomain.OracleInstance,group=Service"
        def components = ['obis1', 'obips1'].collect {
            def bean = new Bean(values: [ProcessId: "coreapplication_$it".toString(), Started: true])
            bean.operations = [start: { -> bean.values.Started = true }, stop: { -> bean.values.Started = false }]
            admin.register("${base}oracleInstance=instance1,type=BIDomain.OracleInstance.BIInstanceDeployment.BIComponent,biInstance=coreapplication,process=coreapplication_$it,group=Service", bean)
        }
        admin.register("${base}type=BIDomain,group=Service", new Bean(
                values: [BIInstances: [new ObjectName(instance)] as ObjectName[], OracleInstances: [new ObjectName(oracle)] as ObjectName[]],
                operations: [lock: { -> locked = true }, rollback: { -> locked = false }, commit: { String level -> locked = false }]))
        admin.register(instance, new Bean(values: [ServiceStatus: { components.every { admin.mbeans.getAttribute(it, 'Started') } ? 'FULLY_STARTED' : 'PARTIALLY_STARTED' }]))
        admin.register(oracle, new Bean(values: [InstanceHome: home.path]))
        admin.register("${base}oracleInstance=instance1,type=BIDomain.OracleInstance.BIInstanceDeployment,biInstance=coreapplication,group=Service",
                new Bean(values: [Components: components*.toString() as String[]]))
        admin.register("${base}type=BIDomain.BIInstance.ServerConfiguration,biInstance=coreapplication,group=Service", new Bean(operations: [
                uploadRepository: { String path, String rpdPassword -> change { repository.parentFile.mkdirs(); repository.bytes = new File(path).bytes } },
                resyncRepository: { -> change { } },
                downloadRepository: { String path -> new File(path).bytes = repository.bytes }]))
        def catalog = new Bean(values: [WebCatalogSharedLocation: '$ORACLE_INSTANCE/bifoundation/OracleBIPresentationServicesComponent/$COMPONENT_NAME/catalog'])
        catalog.setter = { String name, value -> change { catalog.values[name] = value } }
        admin.register("${base}type=BIDomain.BIInstance.PresentationServerConfiguration,biInstance=coreapplication,group=Service", catalog)
        servers[port] = admin
        return admin
    }

    ObjectName register(String name, Bean bean) {
        mbeans.registerMBean(bean, new ObjectName(name)).objectName
    }

    /**
     * An MBean of named attributes (values, or closures that compute them) and operations.
     */
    static class Bean implements DynamicMBean {
        Map values = [:]
        Map<String, Closure> operations = [:]
        Closure setter = { String name, value -> values[name] = value }

        Object getAttribute(String name) {
            if (!values.containsKey(name)) throw new AttributeNotFoundException(name)
            values[name] instanceof Closure ? values[name].call() : values[name]
        }

        void setAttribute(Attribute attribute) { setter(attribute.name, attribute.value) }

        /**
         * An unknown name makes this throw AttributeNotFoundException, unlike the DynamicMBean
         * contract, under which getAttributes returns the attributes it could read and leaves the
         * others out.
         */
        AttributeList getAttributes(String[] names) { new AttributeList(names.collect { new Attribute(it, getAttribute(it)) }) }

        /**
         * The list comes back as given, whereas the DynamicMBean contract returns only the
         * attributes that were set; a setter that throws, as change does without the domain lock,
         * stops the whole call here.
         */
        AttributeList setAttributes(AttributeList list) { list.asList().each { setAttribute(it) }; list }

        Object invoke(String name, Object[] params, String[] signature) { operations[name].call(*params) }

        MBeanInfo getMBeanInfo() {
            new MBeanInfo(Bean.name, 'stand-in', values.collect { name, value ->
                new MBeanAttributeInfo(name, value instanceof Closure ? String.name : value.getClass().name, name, true, true, false) } as MBeanAttributeInfo[],
                null, operations.collect { name, op ->
                new MBeanOperationInfo(name, name, op.parameterTypes.collect { new MBeanParameterInfo('p', it.name, '') } as MBeanParameterInfo[],
                        'java.lang.Object', MBeanOperationInfo.ACTION) } as MBeanOperationInfo[], null)
        }
    }
}
