package xmlFileHandler;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// MeterConfigFileHandler reads one section of the meter's XML config file.
public class MeterConfigFileHandler
{
    // the system property meter.config names another config file
    String config_path = System.getProperty("meter.config", "/var/opt/meter/config/meter_config.xml");
    Element section = null;

    // parse the config file and keep the named section; throws when either can't be had
    public MeterConfigFileHandler(String name) throws Exception
    {
        // This throws when the file is missing or is not well-formed XML. getElementsByTagName
        // searches the whole document, so the first element of that name in document order wins,
        // at any depth.
        NodeList sections = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(config_path)).getElementsByTagName(name);
        if (sections.getLength() < 1)
        {
            throw new Exception("no section " + name + " in " + config_path);
        }
        section = (Element) sections.item(0);
    }

    // the text of an element of the section, or null where it is absent or empty
    private String getText(String name)
    {
        // This also searches at any depth inside the section and takes the first match.
        NodeList list = section.getElementsByTagName(name);
        // getTextContent joins the text of nested elements too. Trimming makes a whitespace-only
        // value count as absent.
        String text = list.getLength() < 1 ? "" : list.item(0).getTextContent().trim();
        return text.length() < 1 ? null : text;
    }

    // proxy_host
    public String getHttpProxyHost()
    {
        return getText("proxy_host");
    }

    // proxy_port
    public String getHttpProxyPort()
    {
        return getText("proxy_port");
    }

    // proxy_login
    public String getHttpProxyLogin()
    {
        return getText("proxy_login");
    }

    // proxy_passwd
    public String getHttpProxyPasswd()
    {
        return getText("proxy_passwd");
    }

    // meter_id
    public String getMeterId()
    {
        return getText("meter_id");
    }

    // dest_url
    public String getDestUrl()
    {
        return getText("dest_url");
    }

    // transportor_protocol: http or smtp
    public String getTransportor_protocol()
    {
        return getText("transportor_protocol");
    }

    // smtp_subject
    public String getEmailSubject()
    {
        return getText("smtp_subject");
    }

    // smtp_host
    public String getEmailHost()
    {
        return getText("smtp_host");
    }

    // smtp_address: where the mails go
    public String getEmailAddress()
    {
        return getText("smtp_address");
    }

    // smtp_mx_domain: the mail domain the meter greets the server with
    public String getEmailDomain()
    {
        return getText("smtp_mx_domain");
    }

    // smtp_sender
    public String getEmailSender()
    {
        return getText("smtp_sender");
    }
}
