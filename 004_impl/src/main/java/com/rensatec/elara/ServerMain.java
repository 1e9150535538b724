package com.rensatec.elara;

import com.rensatec.elara.configuration.manager.ConfigurationManager;
import com.rensatec.elara.integration.physical.protocol.ws.ConnectorWebService;
import com.rensatec.elara.integration.physical.protocol.ws.GenericWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGApxWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaWebService;
import com.rensatec.elara.integration.physical.protocol.ws.PS9WebService;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;
import com.rensatec.elara.physical.ws.http.impl.ConnectorWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.GenericWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaPGApxWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaPGWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.OtmaWebServiceImpl;
import com.rensatec.elara.physical.ws.http.impl.PS9WebServiceImpl;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;
import com.rensatec.elara.support.security.TransactionSecurity;
import com.rensatec.elara.support.security.channelEnvironmentService.TransactionSecurityChannelEnvironmentService;
import com.rensatec.elara.support.security.deprovisioning.TransactionSecurityDeprovisioning;

import java.util.ServiceLoader;

import org.apache.cxf.aegis.databinding.AegisDatabinding;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.service.model.SchemaInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que contiene el main que arranca el servidor de transacciones: crea los servicios, los
 * enlaza y publica los servicios SOAP en la dirección server.address de los settings.
 */
public final class ServerMain {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerMain.class);

	private static final String SERVER_ADDRESS = "server.address";
	private static final String SOAP_PATH = "/services/";

	private ServerMain() {
	}

	/**
	 * Método main. The transactions and the directory service are plug-ins found on the classpath.
	 */
	public static void main(String[] args) {
		ConfigurationManager configurationManager = new ConfigurationManager();
		IdHandlerService idHandlerService = new IdHandlerService();
		TransactionStoreDelegate transactionStoreDelegate = new TransactionStoreDelegate();
		LogicalSynchronousFacade logicalSynchronousFacade = new LogicalSynchronousFacade();
		logicalSynchronousFacade.setTransactionStoreDelegate(transactionStoreDelegate);
		ErrorStream errorStream = new ErrorStream();
		TransactionSecurity transactionSecurity = ServiceLoader.load(TransactionSecurity.class).findFirst().orElse(null);
		TransactionSecurityDeprovisioning deprovisioning = new TransactionSecurityDeprovisioning();
		deprovisioning.setConfigurationManager(configurationManager);
		TransactionSecurityChannelEnvironmentService channelEnvironmentService = new TransactionSecurityChannelEnvironmentService();
		channelEnvironmentService.setConfigurationManager(configurationManager);

		ConnectorWebServiceImpl connector = new ConnectorWebServiceImpl();
		connector.setConfigurationManager(configurationManager);
		connector.setIdHandlerService(idHandlerService);
		connector.setLogicalSynchronousFacade(logicalSynchronousFacade);
		connector.setTransactionSecurity(transactionSecurity);
		connector.setErrorStream(errorStream);
		connector.setTransactionSecurityDeprovisioning(deprovisioning);
		connector.setTransactionSecurityChannelEnvironmentService(channelEnvironmentService);
		connector.setTransactionStoreDelegate(transactionStoreDelegate);

		OtmaPGApxWebServiceImpl otmaPGApx = new OtmaPGApxWebServiceImpl();
		otmaPGApx.setConfigurationManager(configurationManager);
		otmaPGApx.setIdHandlerService(idHandlerService);
		otmaPGApx.setLogicalSynchronousFacade(logicalSynchronousFacade);
		otmaPGApx.setTransactionSecurity(transactionSecurity);
		otmaPGApx.setErrorStream(errorStream);
		otmaPGApx.setTransactionSecurityDeprovisioning(deprovisioning);
		otmaPGApx.setTransactionSecurityChannelEnvironmentService(channelEnvironmentService);
		otmaPGApx.setTransactionStoreDelegate(transactionStoreDelegate);

		GenericWebServiceImpl generic = new GenericWebServiceImpl();
		generic.setIdHandlerService(idHandlerService);
		generic.setLogicalSynchronousFacade(logicalSynchronousFacade);
		OtmaWebServiceImpl otma = new OtmaWebServiceImpl();
		otma.setIdHandlerService(idHandlerService);
		otma.setLogicalSynchronousFacade(logicalSynchronousFacade);
		OtmaPGWebServiceImpl otmaPG = new OtmaPGWebServiceImpl();
		otmaPG.setIdHandlerService(idHandlerService);
		otmaPG.setLogicalSynchronousFacade(logicalSynchronousFacade);
		PS9WebServiceImpl ps9 = new PS9WebServiceImpl();
		ps9.setIdHandlerService(idHandlerService);
		ps9.setLogicalSynchronousFacade(logicalSynchronousFacade);

		String address = configurationManager.getProperty(SERVER_ADDRESS);
		publish(address, ConnectorWebService.class, connector);
		publish(address, GenericWebService.class, generic);
		publish(address, OtmaWebService.class, otma);
		publish(address, OtmaPGWebService.class, otmaPG);
		publish(address, PS9WebService.class, ps9);
		publish(address, OtmaPGApxWebService.class, otmaPGApx);
		LOGGER.warn("Transaction server listening on {}", address);
	}

	/**
	 * Publishes a SOAP service at address/services/InterfaceName with CXF's simple frontend and the
	 * Aegis databinding, which bind these plain interfaces, maps of files among them.
	 */
	private static void publish(String address, Class<?> service, Object implementation) {
		ServerFactoryBean factory = new ServerFactoryBean();
		factory.setAddress(address + SOAP_PATH + service.getSimpleName());
		factory.setServiceClass(service);
		factory.setServiceBean(implementation);
		factory.setDataBinding(new AegisDatabinding());
		Server server = factory.create();
		// Aegis marks file parameters with xmime attributes without declaring that namespace in
		// the schema, which breaks ?wsdl: declare it.
		for (ServiceInfo info : server.getEndpoint().getService().getServiceInfos()) {
			for (SchemaInfo schema : info.getSchemas()) {
				NamespacePrefixList declared = schema.getSchema().getNamespaceContext();
				NamespaceMap namespaces = new NamespaceMap();
				for (String prefix : declared.getDeclaredPrefixes()) {
					namespaces.add(prefix, declared.getNamespaceURI(prefix));
				}
				namespaces.add("xmime", "http://www.w3.org/2005/05/xmlmime");
				schema.getSchema().setNamespaceContext(namespaces);
			}
		}
	}
}
