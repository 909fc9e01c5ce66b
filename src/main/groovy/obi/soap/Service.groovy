/*
 * Sends SOAP requests to a BI server's web services on behalf of a Server. The constructor copies
 * host, port, admin credentials, version and presentation URL into a Session. Each operation asks
 * that session for a named service endpoint, builds a body with the session's namespace and
 * sessionId, and sends it through wslite. The session must be built before any call, which the
 * constructor does.
 */
package obi.soap

import groovy.util.logging.Slf4j
import obi.Server
import wslite.soap.SOAPClient

@Slf4j
class Service {

    Integer version
    Server product
    Session session

    Service(Server product, Integer version=null) {
        this.version = product.soapVersion
        this.product = product
        // Groovy truth decides the override, so Service(p) and Service(p, 0) both keep
        // product.soapVersion, while Service(p, 6) uses 6.
        this.version = version ?: this.version // User supplied version overrides product settings.
        this.setSession()
    }

    /**
     * Rebuilds the session from the product's current fields and the chosen version.
     */
    def setSession() {
        session = new Session(
            wsHost: product.biHost,
            wsPort: product.biPort,
            wsUser: product.adminUser,
            wsPassword: product.adminPassword,
            wsVersion: this.version,
            wsUrl: product.getPresentationUrl()
        )
    }

    def removeFolder(String folderName, Boolean deleteRecursive = true, Boolean ignoreMissingFolder=false) {
        def endpoint = session.getEndpoint('webCatalogService')
        try {
            new SOAPClient(endpoint).send(SOAPAction: endpoint) {
                body {
                    removeFolder(xmlns:session.getXmlns()) {
                        path(folderName)
                        recursive(deleteRecursive.toString())
                        sessionID(session.sessionId)
                    }
                }
            }.envelope
            log.info("Folder '$folderName' deleted from presentation catalog.")
        } catch(Exception ex){
            // A missing path is swallowed only when ignoreMissingFolder is true and the fault text
            // contains this phrase; every other failure is rethrown.
            def catchString = 'soap:Server - Path not found'
            if (ex.toString().contains(catchString) && ignoreMissingFolder) {
                log.info("Folder $folderName non-existent.")
                log.debug("Handled exception: ${ex}")
            } else {
                throw ex
            }
        }
    }

    def archive(String pathName, Boolean recursiveAction=true, Boolean includePermissions=true, Boolean includeTimestamps=true) {
        def endpoint = session.getEndpoint('webCatalogService')
        // The raw response envelope is returned, so the caller has to pull the archived content
        // out of it.
        return new SOAPClient(endpoint).send(SOAPAction: endpoint) {
            body {
                copyItem2(xmlns:session.getXmlns()) {
                    path(pathName)
                    recursive(recursiveAction)
                    permissions(includePermissions)
                    timestamps(includeTimestamps)
                    sessionID(session.sessionId)
                }
            }
        }.envelope
    }

    def reloadMetadata() {
        log.debug("Reloading files and metadata.")
        def endpoint = session.getEndpoint('metadataService')
        // The response is discarded; a SOAP fault is thrown before the success log runs.
        new SOAPClient(endpoint).send(SOAPAction: endpoint) {
            body {
                reloadMetadata(xmlns:session.getXmlns()) {
                    sessionID(session.sessionId)
                }
            }
        }.envelope
        log.info("Reloaded files and metadata.")
    }

}
