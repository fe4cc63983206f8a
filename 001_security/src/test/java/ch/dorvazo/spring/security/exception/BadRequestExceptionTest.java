/*
 * Tests that BadRequestException reports HTTP 400, keeps its numeric code and rejects codes
 * outside its range.
 */
package ch.dorvazo.spring.security.exception;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class BadRequestExceptionTest {

    @Test
    void carriesItsCodeWithStatus400AndRefusesCodesOutsideItsRange() {
        BadRequestException exception = new BadRequestException(460, "reason");

        assertThat(exception.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(exception.getCode()).isEqualTo(460);
        // The passing and failing bounds show the accepted codes run from 457 to 499 inclusive.
        // For example, 456 and 500 fail, and so does 404, although it is a client error status.
        assertThat(new BadRequestException(457, "r").getCode()).isEqualTo(457);
        assertThat(new BadRequestException(499, "r").getCode()).isEqualTo(499);
        assertThatIllegalArgumentException().isThrownBy(() -> new BadRequestException(456, "reason"));
        assertThatIllegalArgumentException().isThrownBy(() -> new BadRequestException(500, "reason"));
        assertThatIllegalArgumentException().isThrownBy(() -> new BadRequestException(404, "reason"));
    }

}
