/*
 * Builds the EtcdClient bean from the bound properties unless the application already defines one.
 * The locations come from the configured location when it is set, and otherwise from a DNS SRV
 * lookup. The client then gets a RestTemplate whose request factory applies the connect and read
 * timeouts, and it receives the retry and location-update settings through its setters.
 */
package org.zalando.boot.etcd.autoconfigure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.zalando.boot.etcd.EtcdClient;

/**
 * Active unless zalando.etcd.enabled is false. The locations are zalando.etcd.location, else those
 * that the DNS SRV records of _etcd-client._tcp.{service-name} name.
 */
@Configuration
@EnableConfigurationProperties(EtcdClientProperties.class)
@ConditionalOnProperty(prefix = "zalando.etcd", name = "enabled", matchIfMissing = true)
public class EtcdClientAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public EtcdClient etcdClient(EtcdClientProperties properties) throws NamingException {
        List<String> locations = properties.getLocation() != null ? Arrays.asList(properties.getLocation())
                : lookupLocations(properties.getServiceName());

        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(properties.getConnectTimeout());
        requestFactory.setReadTimeout(properties.getReadTimeout());

        // The settings are applied after construction and the client reads them on each request,
        // so with updateLocations set the first request replaces these locations with the members'
        // client URLs.
        EtcdClient client = new EtcdClient(new RestTemplate(requestFactory), locations);
        client.setRetryCount(properties.getRetryCount());
        client.setRetryDuration(properties.getRetryDuration());
        client.setUpdateLocations(properties.isUpdateLocations());
        return client;
    }

    // Each SRV record reads "priority weight port target."; JNDI's DNS provider takes its server
    // from java.naming.provider.url when that is set.
    private static List<String> lookupLocations(String serviceName) throws NamingException {
        List<String> locations = new ArrayList<>();
        // Without a service name no lookup is made and the list stays empty. The client then has
        // no location to try, so each request ends in an EtcdException with errorCode 0.
        if (StringUtils.hasText(serviceName)) {
            Hashtable<String, String> environment = new Hashtable<>();
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            NamingEnumeration<?> records = new InitialDirContext(environment)
                    .getAttributes("_etcd-client._tcp." + serviceName, new String[] { "SRV" }).get("SRV").getAll();
            while (records.hasMore()) {
                String[] record = records.next().toString().split(" ");
                locations.add("http://" + StringUtils.trimTrailingCharacter(record[3], '.') + ":" + record[2]);
            }
        }
        return locations;
    }

}
