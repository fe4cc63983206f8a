/*
 * Drives the example controller through MockMvc with a token user from WithJwtUser. Importing
 * SecurityTestConfiguration supplies the test replacements for the OAuth2 beans, so no issuer has
 * to run.
 */
package ch.dorvazo.spring.security.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.dorvazo.spring.security.test.context.SecurityTestConfiguration;
import ch.dorvazo.spring.security.test.user.WithJwtUser;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;

/**
 * How an app tests its endpoints with the test helpers: no issuer runs.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Import(SecurityTestConfiguration.class)
class ExampleApplicationTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    @WithJwtUser(preferredUsername = "alice", authorities = "USER")
    void aUserReadsOnlyItself() throws Exception {
        // The client id application-testing matches the default azp claim that WithJwtUser puts in
        // the token when none is given.
        mockMvc.perform(get("/users/alice"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.id").value("alice"))
            .andExpect(jsonPath("$.clientId").value("application-testing"));
        // Same user, another id: the controller's authority check fails and answers 403.
        mockMvc.perform(get("/users/bob")).andExpect(status().isForbidden());
    }

}
